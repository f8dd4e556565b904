package com.beldevia.ui;

public abstract class BetterDone {
	/**
	 * An action to do on completion of an asynchronous process.
	 * 
	 * @param e The exception that stopped the process, or null if the process
	 *          completed normally.
	 */
	public abstract void doneAction(Exception e);

	/**
	 * An action to do on completion of an asynchronous operation that completed
	 * normally.
	 */
	public void doneAction() {
		// A null exception means the process completed normally.
		doneAction(null);
	}
}
