/*
 * Button that reports its key character to a single TButtonListener when pressed.
 */
package com.beldevia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public class TButton extends JButton {

	/**
	 * Shared static instances, so calling setParent on one affects every place it is used.
	 */
	public static final TButton OK = new TButton("OK",'o');
	public static final TButton CANCEL = new TButton("Cancel",'c');

	private char key;
	private TButtonListener parent = null;

	public TButton(String title, final char key) {
		setAction(new AbstractAction(title) {
			public void actionPerformed(ActionEvent e) {
				// With no parent set, a press does nothing.
				if (parent!=null) parent.tbuttonPressed(key);
			}
		});
		setMnemonic(key);
		this.key = key;
	}
	public void setParent(TButtonListener parent) {
		this.parent = parent;
	}
	public char getKey() { return key; }
	
}
