/*
 * Swing action that opens a tech support frame with the stored message and details, then hides the
 * dialog it was built with.
 */
package com.beldevia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

final class TechSupportAction extends AbstractAction {
	private final String message;
	private final String details;
	private final JDialog dialog;
	
	TechSupportAction(String name, String message, String details, JDialog dialog) {
		super(name);
		this.message = message;
		this.details = details;
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent arg0) {
		new TechSupportFrame(message, details); 
		dialog.setVisible(false);
	}
}
