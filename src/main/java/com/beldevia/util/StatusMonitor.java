package com.beldevia.util;

import java.util.Observable;

import org.apache.log4j.Logger;

public abstract class StatusMonitor extends Observable {

    public static final StatusCondition  CHECKING = new StatusCondition(StatusListener.Status.CHECKING);
    public static final StatusCondition  ERROR    = new StatusCondition(StatusListener.Status.ERROR);
    public static final StatusCondition  DISABLED = new StatusCondition(StatusListener.Status.DISABLED);

    /**
     * Every monitor starts as CHECKING.
     */
    protected StatusCondition currentStatus = CHECKING;

    /**
     * Set the current status and do an update
     */
    protected void switchStatus( StatusCondition s ) {
		/* Indicate the state just changed */
		currentStatus = s;
		// The changed flag is set even when no notification follows, so the next notifyObservers
		// call still delivers.
		setChanged();

		// CHECKING states are never announced to observers.
		if( s.getStatus() != StatusListener.Status.CHECKING ) notifyObservers(s);
    }

    public StatusCondition getState(){ return currentStatus; }

    /* If the device registers an unknown error switch status to Error to display */
	private String lastErrorMsg = null;
    public String getLastError() { return lastErrorMsg; }
    /**
     * The message is stored before the status is switched, so observers notified here see it.
     */
    protected void setErrorState(String msg) { 
    	lastErrorMsg = msg;
    	switchStatus(ERROR);
    	
    	logger.error(msg);
    }
    
    /**
     * Changes the message without any state change or notification.
     */
    protected void updateMessage(String msg) {
    	lastErrorMsg = msg;
    }
    
    private final static Logger logger = Logger.getLogger(StatusMonitor.class);
}
