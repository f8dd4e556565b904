/*
 * Common view of frames and dialogs: help button, title, window.
 */
package com.beldevia.ui;

import java.awt.Window;

public interface TOVAWindow {
	public abstract HelpButton getHelpButton();
	public abstract String getTitle();
	public abstract Window asWindow();
}
