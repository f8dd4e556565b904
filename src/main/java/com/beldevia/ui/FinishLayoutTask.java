/*
 * Wraps one CreditsFrame so its finishLayout call can be passed and run as a Runnable.
 */
package com.beldevia.ui;

/** Simple finish-layout action. */
final class FinishLayoutTask implements Runnable {

	final CreditsFrame frame;

	FinishLayoutTask(CreditsFrame frame) {
		this.frame = frame;
	}

	public void run() {
		frame.finishLayout();
	}
	
}
