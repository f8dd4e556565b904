/*
 * Base class for dialogs: it gives each one a 5-pixel empty border, the application icon and an F1
 * help binding, through a helper built in the last constructor. Every constructor leads into the
 * four-argument one.
 */
package com.beldevia.ui;

import java.awt.Dialog;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;

public class TDialog extends JDialog implements TOVAWindow {
	public final TDialog thisWindow = this;
	private final TOVAWindowHelper tw;
	
	public TDialog(String title) {
		this(null, title, Dialog.ModalityType.MODELESS);
	}
	
	public TDialog(Window parent, String title) {
		this(parent, title, Dialog.ModalityType.MODELESS);
	}
	
	public TDialog(Window parent, String title, boolean modal) {
		// true becomes document-modal, which blocks the other windows under the same top-level
		// owner; false becomes modeless.
		this(parent, title, modal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS);
	}

	public TDialog(Window parent, String title, Dialog.ModalityType modal) {
		this(parent, title, modal, null);
	}
	
	public TDialog(Window parent, Dialog.ModalityType modal, GraphicsConfiguration gc) {
		this(parent, null, modal, gc);
	}
	
	public TDialog(Window parent, String title, Dialog.ModalityType modal, GraphicsConfiguration gc) {
		super(parent, title, modal, gc);
		getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// Built after super has created the content pane, because the helper sets the icon and
		// binds keys on that pane.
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
