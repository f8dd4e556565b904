package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;
import com.beldevia.usbd.USBDDeviceMissingException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Observable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/** Class for asynchronous downloading and unpacking of messages from
 * the notifications server. Set up for Internet connection that cannot be assumed. */
public class Notifications extends Monitor implements StatusListener
{
	private static final Logger logger = Logger.getLogger( Notifications.class );
    // Set various statuses for the GUI to interpret
    public static final MonitorStates NO_MESSAGES = new MonitorStates( StatusListener.Status.ALL_GOOD );
    public static final MonitorStates NO_DEVICE_ATTACHED = new MonitorStates( StatusListener.Status.OUT_OF_ORDER );
    public static final MonitorStates CHECKING_FOR_MESSAGES = new MonitorStates( StatusListener.Status.UNKNOWN);
    public static final MonitorStates MESSAGES_AVAILABLE = new MonitorStates( StatusListener.Status.WARNING );
    public static final MonitorStates URGENT_MESSAGES_AVAILABLE = new MonitorStates( StatusListener.Status.ERROR );
    public static final MonitorStates NO_INTERNET = new MonitorStates( StatusListener.Status.OUT_OF_ORDER );

    private static final String NOTIFICATIONS_URL = "https://notifications.example/csn";

    // This is the only instance of Notifications.
    private static Notifications notes = null;
    // DeviceStatus.getDevice() returns the only instance of DeviceStatus.
    private final DeviceStatus deviceInfo = DeviceStatus.getDevice();
    private String serial = null;
    private int firstCode = 0;
    private ArrayList<Notification> noteList = new ArrayList<Notification>();
    private boolean anyUrgent = false;
    private static final String key = "YOUR_HMAC_KEY";

    /** Method that enforces singleton restriction. @return the instance of this class. */
    public static Notifications getNotifications()
    {
        // Created on first call. The constructor registers with the device, so later device
        // changes trigger loading.
        if( notes == null )
        {
            notes = new Notifications();
        }

        return notes;
    }

    /** Initialization method of Singleton class. */
    private Notifications()
    {
        // Observe the DeviceStatus for changes in the connected device.
        deviceInfo.addObserver(this);
        getMessages();
    }

    /** Calls for reading from notification messages server when
     * device info changes. */
	public void update(Observable arg0, Object arg1) {
		logger.debug("Setting firstcode");
		// serial may become null here; refresh then asks the device again instead of loading.
		serial = deviceInfo.getSerial();
		int code = deviceInfo.getFirstOrderingCode();
		// A code of zero or less is treated as no device, and nothing is loaded.
		if (code > 0) {
			firstCode = code;
			loadMessages();
		} else {
			updateMessage("Found no attached T.O.V.A. USB device. " +
					"A T.O.V.A. USB device must be attached to receive " +
					"account notifications.");
			switchState(Notifications.NO_DEVICE_ATTACHED);
		}
	}
	
	/** Calls for reload messages from notifications server (Monitor method). */
	public void refresh() {
		if (serial == null) {
			deviceInfo.refresh();
		} else {
			loadMessages();
		}
	}
	
    /** Asynchronously sends a query to NOTIFICATIONS_URL with the attached
     * device's serial number and a hash of serial and first ordering code computed with key;
     * sets up message objects in noteList.
     * Results of communication with network are evaluated within this method. */
    // TODO increase specificity of network exceptions
    public void loadMessages() {
    	logger.info("Checking messages");
    	updateMessage("Checking for notifications...");
	    // This switch runs on the caller's thread. Every later switch comes from the load_messages
	    // thread, so observers are notified off the caller's thread.
	    switchState(Notifications.CHECKING_FOR_MESSAGES);
	    new Thread( new Runnable() {
	        public void run() {
	        	String text = null;
					try {
						// The empty command leaves the URL ending in "/", which asks for the
						// message list.
						text = notificationsCommand("");
					} catch (final USBDDeviceMissingException e) {
						updateMessage(e.getMessage());
						switchState(NO_DEVICE_ATTACHED);
					} catch (final Exception e) {
						updateMessage("Messages server could not be reached (no Internet connection?)<br><br>"
								+ e.toString());
						switchState(NO_INTERNET);
					}
					// text is also null when hashing failed. In that case the ERROR state set
					// during hashing is kept.
					if (text == null) {
						return;  // exception encountered
					}
	          
	            // break into messages by the notifications server separator
	            final String[] messages = text.split("---");
	            synchronized( noteList )
	            {
	            noteList.clear();
	            anyUrgent = false;
	            if( messages.length == 1 && messages[0].isEmpty() )
	            {
	                // the notifications server has no messages to deliver
	                switchState(Notifications.NO_MESSAGES);
	            }
	            else
	            {
	                // there are notifications to be displayed
	                for( int i = 0; i < messages.length; i++ )
	                {
	                    final Notification n = Notification.parseNotification( messages[i] );
		                // Each urgent message is inserted at index 0. Urgent ones therefore lead
		                // the list in reverse arrival order: U1, N, U2 becomes U2, U1, N.
		                if( "URGENT".equalsIgnoreCase( n.getType() ) )
	                    {
	                        noteList.add( 0, n );
	                        anyUrgent = true;
	                    }
	                    else
	                    {
	                        noteList.add( n );
	                    }
	                }
	                if( anyUrgent )
	                {
	                	switchState( Notifications.URGENT_MESSAGES_AVAILABLE);
	                }
	                else
	                {
	                	switchState( Notifications.MESSAGES_AVAILABLE);
	                }
	            }
	            }
	        }
	    }, "load_messages").start(); // runs self
    }

    /** @returns a List of the Notification objects held by this class' Notifications instance.*/
    public ArrayList<Notification> getMessages()
    {
        // Returns a copy, so callers cannot change noteList.
        synchronized( noteList )
        {
            return new ArrayList<Notification>( noteList );
        }
    }

    /** @returns the number of messages currently recorded by this class' Notifications instance.*/
    public int getMessageCount()
    {
        synchronized( noteList ) { return noteList.size(); }
    }

    /** @returns true if messages tagged with urgent are currently in memory,
     * otherwise returns false. */
    public boolean hasUrgent()
    {
        return anyUrgent;
    }

    /**
     * Converts message to hash using secret key installed with rest of program
     * @param message string to be hashed, usually serial number concatenated with "," and the first ordering code
     * @result hexadecimal string of sha256 output
     * @throws InvalidKeyException if this key is no good
     * @throws NoSuchAlgorithmException if hashing is not present
     */
    public static String encrypt(String message) throws InvalidKeyException, NoSuchAlgorithmException {
        final Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        // hardcoded key
        final SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");

        sha256_HMAC.init(secret_key);
        return Hex.encodeHexString(sha256_HMAC.doFinal(message.getBytes()));
    }
    
    /** Manages communication with notifications server: serial plus a hash of serial and
     * firstcode are sent in the path of NOTIFICATIONS_URL, possibly with an additional command,
     * and results of the command are returned. Cannot be used without valid device present. */
    private String notificationsCommand(final String command) throws IOException, USBDDeviceMissingException {
    	if (serial == null) {
    		throw new USBDDeviceMissingException("No device was found. " +
    				"Retrieving notifications requires an attached device.");
    	}
    	logger.info("Sending Notifications command '" + command + "'");
    	final String hashedSN;
    	try {
			// The hashed text is serial, a comma, then the code; serial "A1" with code 5 gives
			// "A1,5".
			hashedSN = encrypt(serial + "," + firstCode);
		} catch (final Exception e1) {
			// Returning null makes loadMessages stop without replacing this error state.
			setErrorState("Could not hash device info." + e1.toString());
			return null;
		}

    	// The URL has the form base/serial/hash/command. command may itself contain "/", as in
    	// "id/delete".
    	final String url = NOTIFICATIONS_URL + "/" + serial + "/" + hashedSN + "/" + command;
    	// the hash authenticates the device, so it is kept out of the log
    	logger.info("Attempting '" + NOTIFICATIONS_URL + "/" + serial + "/<hash>/" + command + "'");
    	final InputStream inputStream = new URL(url).openStream();
    	// Trimmed so that a whitespace-only reply counts as no messages.
    	final String text = FileUtility.readString(inputStream, "US-ASCII").trim();
    	logger.info("- Received response.");
        return text;
    }

    /** Flags message as having been read on the notifications server (in its own thread). */
    public void flagMessageAsRead(final String id)
    {
    	logger.info("Marking message '" + id + "' as read...");
    	new Thread( new Runnable() {
    		@Override
    		public void run() {
    			try {
					// Sending just the message id as the command marks it as read. A missing
					// device is ignored silently.
					notificationsCommand(id);
				} catch (final USBDDeviceMissingException e) {
					// do nothing
				} catch (final Exception e) {
					new ErrorDialog(e, "Message could not be marked as read (no Internet connection?)");
				}
    		}
    	}, "mark_as_read").start();
    }

    /** Deletes message from the notifications server and from memory. */
    public void deleteMessage( final String id )
    {
    	logger.info("Deleting message '" + id + "'...");
    	new Thread( new Runnable() {
    		@Override
    		public void run() {
    			try {
	    			// The local list and state change only after the server call succeeds; any
	    			// exception skips them. An id not in the list removes nothing, but the state
	    			// is still switched.
	    			notificationsCommand(id + "/delete");
	    			// Remove this from the list of Notification objects.
	    			synchronized( noteList )
	    			{
	    			for( final Notification n : noteList )
	    			{
	    				if( n.getID().equals( id ) )
	    				{
	    					noteList.remove( n );
	    					break;
	    				}
	    			}
	    			// Urgent notes are kept at the front, so the first note tells whether any remain.
	    			anyUrgent = !noteList.isEmpty() && "URGENT".equalsIgnoreCase( noteList.get(0).getType() );
	    			}
	    			if( noteList.isEmpty())
	    			{
	    				switchState( Notifications.NO_MESSAGES);
	    			}
	    			else if( anyUrgent )
	    			{
	    				switchState( Notifications.URGENT_MESSAGES_AVAILABLE);
	    			}
	    			else
	    			{
		    			// Set notifications status to messages available.
		    			switchState( Notifications.MESSAGES_AVAILABLE);
	    			}
	    		} catch (final Exception e) {
	    			new ErrorDialog( e, "Message could not delete message.");
	    		}
    		}
        }, "delete_message").start(); // runs self
    }
}
