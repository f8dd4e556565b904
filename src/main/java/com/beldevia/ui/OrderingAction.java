/*
 * Swing action that opens a new window holding an OrderingKeysPanel, with an OK button whose
 * DisposeAction is given that same window.
 */
package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

final class OrderingAction extends AbstractAction {
	final CheckUSBDeviceFrame frame;

	OrderingAction(CheckUSBDeviceFrame frame, String name) {
		super(name);
		this.frame = frame;
	}

	public void actionPerformed(ActionEvent e) {
		final TFrame keyFrame = new TFrame("Ordering");

		keyFrame.add(new OrderingKeysPanel(), BorderLayout.CENTER);
		keyFrame.add(new JButton(new DisposeAction(keyFrame, "OK")),
				BorderLayout.SOUTH);
		// Packing before showing sizes the window to fit its panel and button.
		keyFrame.pack();
		keyFrame.setVisible(true);
	}
}
