package com.beldevia.util;

import java.util.Observable;

/** Base class for objects that monitor information from somewhere and 
 * provide status and error information through a Monitor object. */
public abstract class Monitor extends Observable
{
	/**
	 * Shared state objects; subclasses add their own and observers receive them in
	 * notifyObservers.
	 */
	public static final MonitorStates UNKNOWN = new MonitorStates(StatusListener.Status.UNKNOWN);
	public static final MonitorStates ERROR = new MonitorStates(StatusListener.Status.ERROR);
	public static final MonitorStates DISABLED = new MonitorStates(StatusListener.Status.DISABLED);
	/** The current state. Subclasses define specific possible states. */
	protected MonitorStates currentState = UNKNOWN;
	/** The last error or status message. */
	private String lastErrorMsg = null;

	/** Protected bottleneck for implementing methods to switch
	 * to a specific state signaled by implementing methods.
	 */
	protected void switchState( MonitorStates s){
		// setChanged must come first, or Observable sends no notification.
		currentState = s; setChanged();
		notifyObservers( s);
	}
	
	/** Returns the current state of this monitor, as represented by an
	 * object of type MonitorStates. */
	public MonitorStates getState(){ return currentState;}
	
	/** Returns the last error message from this monitor. */
	public String getLastError(){ return lastErrorMsg;}

	/** Protected subclass method changes state to ERROR and adds an error message. */
	protected void setErrorState( String msg){
		// The message is stored before observers are notified, so getLastError read during that
		// notification returns it.
		lastErrorMsg = msg;
		switchState( ERROR);
	}
	
	/** Convenience method for setting only message string (last error message). */
	protected void updateMessage( String msg){
		// Sends no notification; observers see the new text only at the next state switch.
		lastErrorMsg = msg;
	}

}
