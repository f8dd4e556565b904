package com.beldevia.util;

import java.util.Observable;

import org.apache.log4j.Logger;

/**<p>
 * A status monitor tracks a <tt>StatusCondition</tt> and notifies its
 * observers whenever the condition switches to anything other than
 * checking.
 * </p>
 * 
 */
public abstract class StatusMonitor extends Observable {
	public final static StatusCondition CHECKING = new StatusCondition(StatusListener.Status.CHECKING);
	public final static StatusCondition ERROR    = new StatusCondition(StatusListener.Status.ERROR);
	public final static StatusCondition DISABLED = new StatusCondition(StatusListener.Status.DISABLED);
	
	protected StatusCondition currentCondition = CHECKING;
	
	private String lastErrorMsg = null;

	private static final Logger logger = Logger.getLogger(StatusMonitor.class);
	
	/**
	 * Switching to CHECKING updates the condition without notifying. The changed flag stays set
	 * until the next notification.
	 */
	protected void switchCondition(StatusCondition s) {
		currentCondition = s;
		setChanged();
		if (s.getStatus() != StatusListener.Status.CHECKING)
			notifyObservers(s);
	}

	/**
	 * The current state of the monitored conditions.
	 */
	public StatusCondition getCondition() { return currentCondition; }
	
	/**
	 * The last message set by <tt>setErrorState</tt> or <tt>updateMessage</tt>.
	 */
	public String getLastError() { return lastErrorMsg; }
	
	protected void setErrorState(String msg) {
		// The message is stored before the switch, so observers notified during it see it.
		lastErrorMsg = msg;
		switchCondition(ERROR);
		logger.error(msg);
	}

	/**
	 * Keeps the status label updated with something relevant to the user
	 */
	protected void updateMessage(String msg) {
		// Changes only the message. The condition stays the same and observers are not notified.
		lastErrorMsg = msg;
	}
}
