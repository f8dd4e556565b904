/*
 * Runs a microswitch firmware update on its own thread: the constructor opens a progress dialog,
 * and run hands the file's stream and length, with that dialog, to a MicroswitchFirmwareUpdate
 * executed through USBD.
 */
package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;
import com.beldevia.usbd.MicroswitchFirmwareUpdate;
import com.beldevia.usbd.USBD;

import java.io.File;
import java.io.FileInputStream;

public class UpdateMicroswitchFirmwareThread extends Thread {
	private File fd;
	private final ProgressDialog dialog;
	
	public UpdateMicroswitchFirmwareThread(File fd) {
		this.fd = fd;
		this.dialog = new ProgressDialog(null, "Updating microswitch firmware...");
	}
	
    @Override
    public void run() {
    	   		
    	try {
    		// The file length is narrowed to int; on any exception here the dialog is closed and
    		// the error shown.
    		MicroswitchFirmwareUpdate firmwareUpdate = new MicroswitchFirmwareUpdate(new FileInputStream(fd), (int)fd.length(), dialog);
			USBD.run(firmwareUpdate);
		} catch (Exception ex) {
			dialog.dispose();  //close progress dialog
			new ErrorDialog(ex);
		}
    }
}
