/*
 * Shows the stored message in an error dialog when displayAlertMessage runs, posting it to the
 * Swing event thread.
 */
package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;

import javax.swing.SwingUtilities;

public class OldPTEAlert extends AlertOnce {

	private String msg = "No message found.";
	
	public void setMessage(String msg) {
		this.msg = msg;
	}
	
	@Override
	public void displayAlertMessage() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ErrorDialog(msg);
			}
		});
	}
}
