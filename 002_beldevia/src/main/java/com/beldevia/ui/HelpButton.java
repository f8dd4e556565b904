package com.beldevia.ui;

import com.beldevia.util.ContextualHelp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

/**
 * A button that opens the manual with the help most applicable to the current
 * context.
 */
public class HelpButton extends JButton {
	HelpButton(final ContextualHelp ch) {
		super(new AbstractAction("Help") {
			public void actionPerformed(ActionEvent e) {
				// Each click opens a new manual window for this button's help context.
				new ManualFrame(ch);
			}
		});
		setMnemonic('H');
	}
}
