/*
 * Loads firmware from a URL onto the USB device on a background thread, while a progress dialog is
 * shown. The download stream and its reported length are passed to USBD.run, and the dialog is
 * closed once the attempt ends.
 */
package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDFirmware;

import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class UpdateFirmwareThread extends Thread {
	private final URL u;
	private final ProgressDialog d;
	
	public UpdateFirmwareThread(URL u) {
		super("update-firmware");
		
		this.u = u;
		this.d = new ProgressDialog(null, "Updating firmware...");
	}
	
	@Override
	public void run() {
		try {
			final URLConnection c = u.openConnection();
			
			// getContentLength is -1 when the server does not report a length.
			USBD.run(new USBDFirmware(c.getInputStream(), c.getContentLength(), d));
		}
		catch (InterruptedIOException e) {
			// Errors are shown through invokeLater so that Swing dialogs are created on the event
			// thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(null, "Firmware update was interrupted! The device will not be usable until firmware is successfully loaded onto the device.");
				}
			});
		}
		catch (final Exception ex) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					new ErrorDialog(ex, "");
				}
			});
		}
		
		// This runs after either catch, so the dialog is closed on success and on any caught
		// failure.
		d.done();
	}
}
