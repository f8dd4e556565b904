package com.beldevia.ui;

/**
 * This interface defines the UI responses needed by the OnlineOrderingWindow,
 * so that other implementations can be provided in the event of GUI
 * redesign.
 */
public interface OnlineOrderingUI {
	/**
	 * Handle a status message indicating progress in ordering process,
	 * such as initiating an upload to the ordering server.
	 * @param message a message saying which step of the process is under way
	 */
	void updateResponseStatus(String message);
	
	/**
	 * Handle a communications error where the system is unable to contact the
	 * ordering server.
	 * @param e the exception describing what was caught
	 */
	void reportFirewallErrors(Exception e);
	
	/**
	 * Handle canceling an ordering from the GUI, according with UI-specific
	 * responses.
	 */
	void orderCanceled();
}
