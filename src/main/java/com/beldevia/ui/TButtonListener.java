package com.beldevia.ui;

/**
 * Receives the key char given to the TButton, not its title.
 */
public interface TButtonListener {
	/** 
	 * called when the button is pressed.  
	 * @param command user-specified key, used to disambiguate between buttons with same text
	 */
	public void tbuttonPressed(char command);
}
