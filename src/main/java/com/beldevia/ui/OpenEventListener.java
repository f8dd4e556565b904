package com.beldevia.ui;

/**
 * Listen for files opened.
 * 
 */
public interface OpenEventListener {
	
	/**
	 * Open a file.
	 * 
	 * @param fileName
	 */
	public void openFile(String fileName);
	
}
