/*
 * Dialog base that adds a 5-pixel empty border and a help button supplied by a TOVAWindowHelper.
 * Every constructor chains to the four-argument one, which does this setup.
 */
package com.beldevia.ui;

import java.awt.Dialog;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;

/*
 * TDialog differs from JDialog in that it:
 * - Guarantees a border around the interior
 * - Provides a getHelpButton() method used for help buttons.
 */
public class TDialog extends JDialog implements TOVAWindow {

	/**
	 * Gives anonymous inner classes a reference to the dialog itself.
	 */
	public final TDialog thisWindow = this;
	
	public HelpButton getHelpButton() {
		return tw.getHelpButton();
	}
	
	/**
	 * No owner window is passed.
	 */
	public TDialog(String arg0) { this(null,arg0,ModalityType.MODELESS); }
	public TDialog(TFrame parent, String arg0) { this(parent,arg0,ModalityType.MODELESS); }
	/**
	 * A true modal flag maps to DOCUMENT_MODAL, and false maps to MODELESS.
	 */
	public TDialog(Window window, String s, boolean modal) { this(window,s,(modal?ModalityType.DOCUMENT_MODAL:ModalityType.MODELESS)); }
	public TDialog(Window window, String s, ModalityType modalityType) { this(window,s,modalityType,null); }
	public TDialog(Window window, ModalityType modalityType, GraphicsConfiguration graphicsConfiguration) {
		this(window,null,modalityType,graphicsConfiguration); 
	}

	public TDialog(Window window, String s, ModalityType modalityType, GraphicsConfiguration graphicsConfiguration) {
		super(window, s, modalityType, graphicsConfiguration);
		getRootPane().setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		// getHelpButton delegates to this helper.
		tw = new TOVAWindowHelper(this);
	}

	@Override
	public Window asWindow() {
		return this;
	}

	private final TOVAWindowHelper tw;

}
