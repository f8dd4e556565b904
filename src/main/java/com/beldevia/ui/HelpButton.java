package com.beldevia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that opens the manual with the help most applicable to the current
 * context. The context is a help key, which ManualFrame maps to a bookmark.
 */
public class HelpButton extends JButton {
	private String key;

	public HelpButton(final String key) {
		this(key, null);
	}

	public HelpButton(final String key, final Icon icon) {
		super(new AbstractAction("Help", icon) {
			public void actionPerformed(ActionEvent e) {
				// Each click opens a new manual window for this button's help context.
				new ManualFrame(((HelpButton)e.getSource()).getKey());
			}
		});
		this.key = key;
		setMnemonic('H');
	}

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}
}
