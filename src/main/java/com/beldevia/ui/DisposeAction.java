/*
 * Disposes the given window and ignores the event, so callers may pass null.
 */
package com.beldevia.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DisposeAction extends AbstractAction {
	private final Window w;

	public DisposeAction(Window w, String name) {
		super(name);
		this.w = w;
	}
	
	public void actionPerformed(ActionEvent e) {
		w.dispose();
	}
}
