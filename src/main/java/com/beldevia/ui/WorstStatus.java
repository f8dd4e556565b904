/*
 * An observable holder for a status and the pane it came from.
 */
package com.beldevia.ui;

import com.beldevia.util.StatusListener;
import com.beldevia.util.StatusMonitor;

//need one of these to implement worst status pattern

public class WorstStatus extends StatusMonitor {
	
	private StatusPane worstPane;
	private StatusListener.Status status = StatusListener.Status.ALL_GOOD;
	
	/**
	 * Overwrites both fields without comparing severity, then notifies observers with the new
	 * status.
	 */
	public void setWorstStatus(StatusListener.Status s, StatusPane p) {
		this.status = s;
		this.worstPane = p;
		
		this.setChanged();
		this.notifyObservers(s); 
	}
	
	public StatusPane getWorstPane() {
		return worstPane;
	}

}
