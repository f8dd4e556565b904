/*
 * Callback that reports whether a device was successfully used.
 */
package com.beldevia.ui;

public abstract class Done {
	public abstract void doneAction(boolean successfullyUsedADevice);
}
