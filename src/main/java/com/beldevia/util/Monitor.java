package com.beldevia.util;

import java.util.Observable;

import org.apache.log4j.Logger;

/**
 * This abstract superclass is used to implement a class which is used to Observe a process which is changing
 *  asynchronously. 
 * Observers get a call to UPDATE if the status object changed in any way.
 */
public abstract class Monitor extends Observable{
	
	//Shared error states
	public static final MonitorStates UNKNOWN = new MonitorStates(StatusListener.Status.CHECKING);
	public static final MonitorStates ERROR = new MonitorStates(StatusListener.Status.ERROR);
	public static final MonitorStates DISABLED = new MonitorStates(StatusListener.Status.DISABLED);

	
	protected MonitorStates currentState = UNKNOWN;
	//holds the error message, if any, if the state is in a known situtation.
	private String lastErrorMsg = null;
	
	/** Logger */
	private static final Logger logger = Logger.getLogger(Monitor.class);
	
	//Switch and set this monitor as having been altered in some way
	protected void switchState(MonitorStates state) {
	
		// setChanged() must come before notifyObservers(), or Observable sends nothing. Observers
		// run on the calling thread.
		currentState = state;
		setChanged();
		notifyObservers(state);
	}
	
	public MonitorStates getState() {
		return currentState;
	}

	/** will be a recent message if the state is in some kind of ERROR state, could be null */
	public String getLastError() {
		return lastErrorMsg;
	}
	
	// switches to ERROR, records and logs the message
	protected void setErrorState( String msg ) {
		// The message is stored before the state switches, so observers notified here read it
		// from getLastError().
		lastErrorMsg = msg;
		switchState(ERROR);
		logger.error(msg);
	}
	
	//Changes the message without changing the state
	protected void updateMessage(String msg){
		lastErrorMsg = msg;
	}

}
