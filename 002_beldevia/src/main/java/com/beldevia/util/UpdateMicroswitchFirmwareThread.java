/*
 * Runs a microswitch firmware update off the calling thread: it streams the given file into an
 * update object that reports to a progress dialog, hands that object to USBD, and shows any
 * failure in an error dialog.
 */
package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;
import com.beldevia.usbd.MicroswitchFirmwareUpdate;
import com.beldevia.usbd.USBD;

import java.io.File;
import java.io.FileInputStream;

public class UpdateMicroswitchFirmwareThread extends Thread {
    private File firmwareFile;
	private final ProgressDialog progressDialog;

    public UpdateMicroswitchFirmwareThread(File firmwareFile) {
        this.firmwareFile = firmwareFile;
		progressDialog = new ProgressDialog(null, "Updating microswitch firmware...");
    }

    @Override
    public void run() {

        try {
            // The file's length is passed as the total byte count.
            MicroswitchFirmwareUpdate firmwareUpdate = new MicroswitchFirmwareUpdate(new FileInputStream(firmwareFile), (int)firmwareFile.length(), progressDialog);
			USBD.run(firmwareUpdate);
        } catch (Exception ex) {
            // A missing file also lands here, because FileInputStream throws
            // FileNotFoundException.
            new ErrorDialog(ex);
        }
    }
}
