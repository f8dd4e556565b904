package com.beldevia.ui;

import java.awt.Window;

import javax.swing.JButton;

/**
 * All windows belonging to the T.O.V.A. application should extend this interfaces to enable them to
 * display a contextual help window.
 */
public interface TWindow {

	/**
	 * Set the contextual help information for this window. The help tag should also map to a
	 * constant of the {@link ContextualHelp} enum.
	 * 
	 * @param helpTag
	 */
	void setHelpTag(String helpTag);
	
	/**
	 * Returns a help button for this window, which the caller may add to its layout.
	 * 
	 * @return A help button targeting the current help tag.
	 */
	JButton getHelpButton();
	
	/**
	 * Returns the title of the window.
	 * 
	 * @return The title of this window.
	 */
	String getTitle();

	/**
	 * Returns the current help tag set on this window.
	 * 
	 * @return Current set help tag.
	 */
	String getHelpTag();

	/**
	 * Returns the underlying window object, in case the implementing class is not itself a
	 * {@link Window}.
	 * 
	 * @return The underlying window or itself if it's a {@link Window}.
	 */
	Window asWindow();
}
