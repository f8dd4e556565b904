/*
 * Swing action that hides its dialog without disposing it, so the same dialog can be shown again.
 */
package com.beldevia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

final class CloseDialogAction extends AbstractAction {
	private final JDialog dialog;
	
	CloseDialogAction(String name, JDialog dialog) {
		super(name);
		this.dialog = dialog;
	}
	public void actionPerformed(ActionEvent e) {
		dialog.setVisible(false);
	}
}
