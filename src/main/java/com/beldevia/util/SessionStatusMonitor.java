/*
 * Tracks a USB device's serial number, credit count, status bits, first ordering code and session
 * type, and publishes an ATTACHED, MISSING, BAD_FIRMWARE or ERROR condition to observers. Creating
 * the shared instance from getDevice registers it for credit updates and queues a refresh at once.
 * refresh hands this object to USBD.queue as a command along with a handler. run reads the device
 * and marks it ATTACHED, and the handler's lostConnection picks a failure condition from the
 * exception type.
 */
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
 * This class communicates with the USB device through the service
 * and tracks its state
 */
public class SessionStatusMonitor extends StatusMonitor implements USBDCommand, CreditListener {

	public static enum DeviceStates { ERROR, ATTACHED, MISSING, BAD_FIRMWARE, CHECKING };

    public static final StatusCondition  ATTACHED = new StatusCondition(StatusListener.Status.ALL_GOOD);
    public static final StatusCondition  MISSING  = new StatusCondition(StatusListener.Status.OUT_OF_ORDER);
    public static final StatusCondition  BAD_FIRMWARE  = new StatusCondition(StatusListener.Status.ERROR);

    private String serial;
	private int orderingCode = -1;
    private int creditsAvailable; /* How many credits are on the hub */								
	private USBDStatus status; 	  /* Status bits for use by callers */
	private String sessionType = null;

    private static SessionStatusMonitor device;
    public static SessionStatusMonitor getDevice() {
    	if( device == null ) device = new SessionStatusMonitor();
    	return device;
    }

    public SessionStatusMonitor() {
    	USBDCommands.addCreditListener(this);
    	refresh();
    }


    /**
     * Passing getState() back through switchStatus notifies observers of the new count, except
     * while the state is still the initial CHECKING, which switchStatus does not broadcast.
     */
    public void credits(int HadTakesAdded) {
		creditsAvailable = HadTakesAdded;
		switchStatus(getState());
    }

    /*
      This doesn't check for HadTakesSpent going below zero
   */
    public void spend( int HadTakesSpent ) {
		// For example, with 5 credits, spend(2) calls credits(3), which stores 3 and publishes the
		// state again.
		credits(creditsAvailable - HadTakesSpent);
    }

    /* *************************************************************************
       * Accessors
       ******************** */

    private Exception lastException = null;

    /* Pretty internal */
    public USBDStatus getStatus() { return status; }

    public int getCredits() { return creditsAvailable; }

    public String getSerial() { return serial; }
    public int getFirstOrderingCode() { return orderingCode; } /* Assume the first ordering code is the right one */

    public StatusCondition getDeviceState() { return getState(); }
    public Exception getError() { return lastException; }

    public String getSessionType() { return sessionType; }

    /**
     * Get the latest information from the device
     */
    public void run( USBD device ) throws USBDException, IOException {
		serial 	  = USBDCommands.serial.run( device );
		creditsAvailable = USBDCommands.credit.run( device );

		status 	  = USBDStatus.request.run( device );
		List<OrderingProtocolMessage> msgs = USBDCommands.getMessages(0).run(device);
		if (msgs == null || msgs.size() == 0) {
			orderingCode = -1;
		}
		else {
			orderingCode = msgs.get(0).tag;
		}
		// Session type is read only for CREDITED or SESSIONDATA sessions; in other states
		// sessionType keeps its earlier value.
		switch ( status.session ) {
		case CREDITED:
		case SESSIONDATA:
			TestInfo results = USBDCommands.getSession.run(device);
			sessionType = results.getSessionEnvironment();
			break;
		default:
			break;
		}
		// ATTACHED is set only after every read above returns, so an exception from any read skips
		// both this and the clearing of lastException.
		switchStatus(ATTACHED);
		lastException = null;
    }

    /**
     * Queue a refresh of the information from the device
     */
    public void refresh() {
		// Clearing serial first makes getSerial return null until a later run reads it again.
		serial = null;

		USBD.queue( new USBD.ExceptionHandler() {
		    public void lostConnection( Exception cause ) {
		    	// The cause is stored before switchStatus so observers notified there can read it
		    	// through getError.
		    	lastException = cause;
		    	
				if( cause instanceof USBDDeviceMissingException ) {
				    switchStatus(MISSING);
				    
				} else if( cause instanceof USBDBadFirmwareException ) {
				    switchStatus(BAD_FIRMWARE);
				    
				} else {
				    switchStatus(ERROR);
				}
		    }
		}, this);
    }
}
