/*
 * Swing action that lets the user pick a file and starts a background UpdateFirmwareThread with
 * that file's URL, showing an ExceptionDialog instead if the URL cannot be built.
 */
package com.beldevia.ui;

import com.beldevia.util.UpdateFirmwareThread;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

final class ChooseFirmwareAction extends AbstractAction {
	final CheckUSBDeviceFrame frame;
	private final JFrame thisFrame;

	ChooseFirmwareAction(CheckUSBDeviceFrame frame, String name,
			JFrame thisFrame) {
		super(name);
		this.frame = frame;
		this.thisFrame = thisFrame;
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser fc = new JFileChooser();
		int result = fc.showDialog(thisFrame, "Open");

		// Cancel, closing the dialog or a chooser error all end here, so no update starts.
		if (result != JFileChooser.APPROVE_OPTION)
			return;

		try {
			new UpdateFirmwareThread(fc.getSelectedFile().toURI().toURL())
					.start();
		} catch (MalformedURLException ex) {
			new ExceptionDialog(ex);
		}
	}
}
