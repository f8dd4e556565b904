/*
 * Tracks one USB device's serial, credits, status and first ordering-protocol tag, and reports
 * them as a status condition to observers. refresh() queues this object on the USBD queue, where
 * run() reads serial, credits and status in that order, then switches to ATTACHED. If a queued run
 * fails, the handler picks MISSING, BAD_FIRMWARE or ERROR by exception type. Credit and session
 * callbacks update the same fields between runs.
 */
package com.beldevia.util;

import com.beldevia.usbd.CreditListener;
import com.beldevia.usbd.OrderingProtocolMessage;
import com.beldevia.usbd.SessionListener;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDBadFirmwareException;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDStatus;

import java.io.IOException;
import java.util.List;

public class SessionStatusMonitor extends StatusMonitor implements USBDCommand, CreditListener, SessionListener {
	public static enum DeviceStates {
		ERROR,
		ATTACHED,
		MISSING,
		BAD_FIRMWARE,
		CHECKING
	}
	
	public final static StatusCondition ATTACHED     = new StatusCondition(StatusListener.Status.ALL_GOOD);
    public final static StatusCondition MISSING      = new StatusCondition(StatusListener.Status.OUT_OF_ORDER);
    public final static StatusCondition BAD_FIRMWARE = new StatusCondition(StatusListener.Status.ERROR);
    
	private String serial;
	/**
	 * Starts as "none", so the first serial read that isn't "none" counts as new and triggers a
	 * message read.
	 */
	private String lastRememberedSerial = "none";
	/**
	 * Stays -1 when no messages were read or the list came back null or empty.
	 */
	private int firstOrderingCode = -1;
	private int creditsAvailable;
	private USBDStatus status = null;

	private static SessionStatusMonitor device;

	/**
	 * Built lazily; the constructor registers the listeners and queues the first refresh.
	 */
	public static SessionStatusMonitor getDevice() {
		if (device == null)
			device = new SessionStatusMonitor();
		return device;
	}

	@Override
	public void run(USBD usbd) throws USBDException, IOException {
		serial = USBDCommands.serial.run(usbd);
		USBDCommands.credit.run(usbd);
		USBDStatus.request.run(usbd);
		
		// Messages are re-read only when the serial differs from the last one they were read for,
		// so reconnecting the same device skips the read.
		if (serial != null && !serial.equals(lastRememberedSerial)) {
			List<OrderingProtocolMessage> msgs = 
				((List<OrderingProtocolMessage>) USBDCommands.getMessages(0).run(usbd));
			if (msgs == null || msgs.size() == 0)
			    firstOrderingCode = -1;
			else
			    firstOrderingCode = msgs.get(0).tag;
			lastRememberedSerial = serial;
		}
		
		switchCondition(ATTACHED);
		// A successful run discards the error kept from an earlier failed run.
		lastException = null;
	}
	private Exception lastException = null;

	public void save() {
		refresh();
	}
	
	public void clear() {
		refresh();
	}

	@Override
	public void serial(String serial) {
		// Observers are notified only when the serial changes or the condition was not already
		// ATTACHED.
		if (this.serial != null && this.serial.equals(serial)) {
			if (!this.getCondition().equals(ATTACHED))
				switchCondition(ATTACHED);
		} else {
			this.serial = serial;
			switchCondition(ATTACHED);
		}
	}
	
	@Override
	public void missing() {
		// Clearing both makes the next serial or status count as a change and notify observers.
		this.serial = null;
		this.status = null;
		if (!getCondition().equals(MISSING))
			switchCondition(MISSING);
	}
	
	@Override
	public void refreshedStatus(USBDStatus status) {
		if (this.status != null && this.status.equals(status)) {
			if (!getCondition().equals(ATTACHED))
				switchCondition(ATTACHED);
		} else {
			this.status = status;
			switchCondition(ATTACHED);
		}
	}
	
	private SessionStatusMonitor() {
		USBDCommands.addCreditListener(this);
		USBDCommands.addSessionListener(this);
		refresh(); // get status/serial/credit/messages
	}
	
	@Override
	public void credits(int credits) {
		creditsAvailable = credits;
		switchCondition(ATTACHED);
	}
	
	@Override
	public void spend(int amtSpent) {
		// With 10 credits, spending 3 shows 7 at once; the queued refresh then rereads the
		// device's count.
		credits(creditsAvailable - amtSpent);
		// mark the device for refresh, when convenient
		refresh();
	}

	public USBDStatus getStatus() {
		return status;
	}

	public int getCredits() {
		return creditsAvailable;
	}

	public String getSerial() {
		return serial;
	}

	public int getFirstOrderingCode() {
		return firstOrderingCode;
	}
	
	public StatusCondition getDeviceState() {
		return currentCondition;
	}
	public Exception getError() {
		return lastException;
	}
	
	public void refresh() {
		// getSerial returns null until the queued run reads the serial again.
		serial = null;
		USBD.queue(new USBD.ExceptionHandler() {
			public void lostConnection(Exception exn) {
				lastException = exn;
				if (exn instanceof USBDDeviceMissingException)
					switchCondition(MISSING);
				else if (exn instanceof USBDBadFirmwareException)
					switchCondition(BAD_FIRMWARE);
				else
					switchCondition(ERROR);
			}
		}, this);
	}
}
