package com.beldevia.util;

/**
 * An alert that is shown to the user only the first time it is raised.
 */
public abstract class AlertOnce {

	private boolean alerted = false;

	public abstract void displayAlertMessage();

	public synchronized void alertUser() {
		if (alerted)
			return;
		alerted = true;
		displayAlertMessage();
	}
}
