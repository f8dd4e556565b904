package com.beldevia.ui;

/**
 * Interface for acting as an "opener" of files.
 * 
 */
public interface Opener {
	
	/**
	 * Add a listener.
	 * 
	 * @param listener
	 */
	public void addOpenEventListener(OpenEventListener listener);
	
	
	/**
	 * Remove a listener.
	 * 
	 * @param listener
	 */
	public void removeOpenEventListener(OpenEventListener listener);

}
