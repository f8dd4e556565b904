/*
 * Frame version of the dialog base class. Each constructor leads to the two-argument one, which
 * adds a 5-pixel empty border and the helper that sets the icon and the F1 help.
 */
package com.beldevia.ui;

import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

public class TFrame extends JFrame implements TOVAWindow {
	public final TFrame thisWindow = this;
	
	private final TOVAWindowHelper tw;
	
	public TFrame() {
		this("");
	}
	
	public TFrame(GraphicsConfiguration gc) {
		this("", gc);
	}
	
	public TFrame(String title) {
		this(title, null);		
	}

	public TFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
		getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		tw = new TOVAWindowHelper(this);

	}
	
	public HelpButton getHelpButton() {
		return tw.getHelpButton();
	}

	public void setHelpKey(String key) {
		getHelpButton().setKey(key);
	}

	// satisfy the TOVAWindow interface
	public Window asWindow() {
		return this;
	}
}
