/*
 * Static helpers that put one or two components into a new default FlowLayout JPanel, centering
 * them horizontally.
 */
package com.beldevia.ui;

import java.awt.Component;

import javax.swing.JPanel;

public class CenterPanel {
	public static JPanel wrap(Component c) {
		JPanel p = new JPanel();
		p.add(c);
		return p;
	}
	public static JPanel wrap(Component c1, Component c2) {
		JPanel p = new JPanel();
		p.add(c1);
		p.add(c2);
		return p;
	}
}
