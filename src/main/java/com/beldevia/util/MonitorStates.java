package com.beldevia.util;

/**
 * The state of this Monitor, with additional convenience methods
 * @see Monitor
 */
public class MonitorStates{
	
	/**
	 * States compare by identity. Instances with the same status, such as NO_DEVICE_ATTACHED and
	 * NO_INTERNET, stay distinct.
	 */
	private final StatusListener.Status correspondingStatus;
	
		
	public MonitorStates(StatusListener.Status status) {
		correspondingStatus = status;
		
	}
	/**
	 * Converts current state to a status so that its color can be displayed appropriately
	 * 
	 * @return  correspondingStatus of the monitor
	 */
	public StatusListener.Status getStatus(){
		return correspondingStatus;
	}
}
