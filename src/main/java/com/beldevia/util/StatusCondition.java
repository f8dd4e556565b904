package com.beldevia.util;

/**
 * StatusConditions map to singular conditions
 *
 * Multiple states can map to a single status
 */
public class StatusCondition {

	/**
	 * Conditions are compared by identity, so two with the same Status stay distinct.
	 */
	private final StatusListener.Status correspondingStatus;

	public StatusCondition(StatusListener.Status s) {
		correspondingStatus = s;
	}

	public StatusListener.Status getStatus() { return correspondingStatus; }
}
