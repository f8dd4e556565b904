package com.beldevia.util;

/**
 * A thread that waits for something and can be canceled by the user.
 */
public class WaitThread extends Thread {

	protected volatile boolean canceled = false;

	public void cancel() {
		canceled = true;
		interrupt();
	}
}
