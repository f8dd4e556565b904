/*
 * Frame counterpart of TDialog: every constructor ends in the two-argument one, which sets a
 * 5-pixel empty border and creates the helper behind getHelpButton.
 */
package com.beldevia.ui;

import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

public class TFrame extends JFrame implements TOVAWindow {
	
	public final TFrame thisWindow = this;
	
	public HelpButton getHelpButton() {
		return tw.getHelpButton();
	}
	
	/**
	 * The title defaults to an empty string.
	 */
	public TFrame() { this("",null); }
	public TFrame(GraphicsConfiguration arg0) { this("",arg0); }
	public TFrame(String arg0) { this(arg0,null); }
	public TFrame(String arg0, GraphicsConfiguration arg1) {
		super(arg0, arg1);
		getRootPane().setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		tw = new TOVAWindowHelper(this);
	}
	
	@Override
	public Window asWindow() {
		return this;
	}

	private final TOVAWindowHelper tw;

}
