package com.beldevia.util;

import com.beldevia.data.TestInfo;
import com.beldevia.usbd.CreditListener;
import com.beldevia.usbd.OrderingProtocolMessage;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDBadFirmwareException;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDStatus;

import java.io.IOException;
import java.util.List;

/**
 * Singleton monitor of the attached USB device. run() is the USBD command queued by refresh(), and
 * its results reach observers through switchState.
 */
public class DeviceStatus extends Monitor implements USBDCommand, CreditListener{

	public static final MonitorStates ATTACHED = new MonitorStates(StatusListener.Status.ALL_GOOD);
	public static final MonitorStates MISSING = new MonitorStates(StatusListener.Status.OUT_OF_ORDER);
	public static final MonitorStates BAD_FIRMWARE = new MonitorStates(StatusListener.Status.ERROR);
	
	public enum DeviceStates {
		ERROR, ATTACHED, MISSING, BAD_FIRMWARE, UNKNOWN
	}

	private String serial;
	/**
	 * -1 means no ordering message was read. Notifications treats any value of zero or below as no
	 * device.
	 */
	private int orderingCode = -1;
	private int creditsAvailable;
	private USBDStatus status;
	private String sessionType = null;
	//the error provided by full connection failures to USBD (not an active device)
	private Exception lastException = null;
	
	
	//this is, like Notifications, a static singleton
	private static DeviceStatus device = null;
	public static DeviceStatus getDevice() {
		if (device == null) device = new DeviceStatus();
		return device;
	}
	
	/**
	 * Queries device for information.
	 */
	public void run( USBD usbd ) throws USBDException, IOException {
		serial = USBDCommands.serial.run(usbd);
		creditsAvailable = USBDCommands.credit.run(usbd);
		status = USBDStatus.request.run(usbd);
		List<OrderingProtocolMessage> msgs = 
				USBDCommands.getMessages(0).run(usbd);
		
		// A null or empty list leaves the code at -1. Otherwise the tag of the first message is
		// used.
		if( msgs == null || msgs.size() == 0 ) orderingCode = -1;
		else {
			msgs = USBDCommands.getMessages(0).run(usbd);
			orderingCode = msgs.get(0).tag;
		}
		// Session type is only read for sessions with data or credit. Nothing resets it, so in
		// other states it keeps its previous value.
		switch(status.session) {
			case SESSIONDATA:
			case CREDITED:
				TestInfo results = USBDCommands.getSession.run(usbd);
				sessionType = results.getSessionEnvironment();
			default:
				break;
		}
		
		// The state switch comes before clearing lastException. Observers notified synchronously
		// here still see the previous error through getError().
		switchState(ATTACHED);
		//no problems, so clear this out
		lastException = null;
	}
	
	/**
	 * Registers for credit changes and queues a query. The first getDevice() call therefore
	 * already starts a device check.
	 */
	public DeviceStatus() {
		USBDCommands.addCreditListener(this);
		refresh();
	}
	
	
	public void credits(int credits) {
		creditsAvailable = credits;
		//refresh UI object with same state to refresh info if possible
		switchState(currentState);
	}
	public void spend(int credits) {
		// Example: with 10 credits, spending 3 leaves 7. The amount is not range-checked.
		credits(creditsAvailable - credits);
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
		return orderingCode;
	}
	public MonitorStates getDeviceState() {
		return currentState;
	}
	/**
	 * Will return NULL if no errors currently present.
	 * @return most recent exception, if the last device check was an error
	 */
	public Exception getError() {
		return lastException;
	}
	/**
	 * Will be NULL until a device session with data has been read.
	 * @return - session type as string
	 */
	public String getSessionType() {
		return sessionType;
	}

	public void refresh() {
		// getSerial() returns null until run() succeeds. After a failure it stays null, which
		// Notifications treats as no device.
		serial = null;
		USBD.queue( new USBD.ExceptionHandler() {
			@Override
			public void lostConnection(Exception cause) {
				// The cause is stored before switching, so observers can read it through
				// getError() during the notification.
				lastException = cause;
				if( cause instanceof USBDDeviceMissingException )
					switchState(MISSING);
				else if( cause instanceof USBDBadFirmwareException )
					switchState(BAD_FIRMWARE);
				else
					switchState(Monitor.ERROR);
			}
		}, this);
	}
}
