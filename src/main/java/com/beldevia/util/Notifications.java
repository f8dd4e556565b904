package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;
import com.beldevia.usbd.USBDDeviceMissingException;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Observable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Singleton monitor of account notifications. It observes DeviceStatus and fetches messages on a
 * background thread after each device update with an ordering code above zero.
 */
public class Notifications extends Monitor implements StatusListener{
	
    /** Logger */
	private static final Logger logger = Logger.getLogger(Notifications.class);

	public static final MonitorStates NO_MESSAGES = new MonitorStates(Status.ALL_GOOD);
	public static final MonitorStates NO_DEVICE_ATTACHED = new MonitorStates(Status.OUT_OF_ORDER);
	public static final MonitorStates CHECKING_FOR_MESSAGES = new MonitorStates(Status.CHECKING);
	public static final MonitorStates MESSAGES_AVAILABLE = new MonitorStates(Status.WARNING);
	public static final MonitorStates URGENT_MESSAGES_AVAILABLE = new MonitorStates(Status.ERROR);
	public static final MonitorStates NO_INTERNET = new MonitorStates(Status.OUT_OF_ORDER);
	
    private static final String NOTIFICATIONS_URL = "https://service.example/csn";
    //static singleton
    private static Notifications notes = null;
 
    /**
     * Getting the device constructs it if needed, which itself queues a device query.
     */
    private final DeviceStatus deviceInfo = DeviceStatus.getDevice();
    private String serial = null;
    private int firstCode = 0;
    
    private ArrayList<Notification> noteList = new ArrayList<Notification>();
    private boolean anyUrgent = false;
    ////////////////////////////////////
    //to build URL:
    private static final String key = "HMAC_KEY_PLACEHOLDER";
    ////////////////////////////////////

	public static Notifications getNotifications() {
		if (notes == null) notes = new Notifications();
		return notes;
	}
	
    private Notifications() {
    	deviceInfo.addObserver(this);
    	// The returned copy is discarded. Fetching starts when the device notifies update().
    	getMessages();
    }

    public void update(Observable observed, Object arg) {
    	logger.debug( "Setting firstcode" ); //DEBUG
		serial = deviceInfo.getSerial();
		int code = deviceInfo.getFirstOrderingCode();
		// Codes of zero and -1 are both treated as no device attached.
		if ( code > 0 ) {
			firstCode = code;
			//If no codes, call to loadMessages isn't necessary
			loadMessages();
		}
		else {
			// The message is set before the state switch, so observers read the new text.
			updateMessage("Found no attached T.O.V.A. USB device. \n\n" +
					"A T.O.V.A. USB device must be attached to receive account notifications.");
			switchState(NO_DEVICE_ATTACHED);
		}
	}
    /**
     * Refreshes current device state and tries to load notification messages. Should be run on refresh.
     */
    public void refresh() {
		// Without a known serial, the device is queried first, and its notification triggers
		// loadMessages through update().
		if( serial == null ) deviceInfo.refresh();
		else loadMessages();
    }
    
	/** Checks for, and loads, any unread messages from the server.
	 * No need to call this as often as getMessages() is called. Spawns a new thread. */
    public void loadMessages() {
		logger.info("Checking messages");
		updateMessage("Checking for notifications...");
		switchState(CHECKING_FOR_MESSAGES);
		
		(new Thread( new Runnable() {
			public void run() {
				String text = null;
				// Both catch blocks leave text null, and the null check below returns before
				// noteList is cleared, so a failed fetch keeps the previous messages.
				try{
					//empty remaining quotes: gets messages
					text = notificationsCommand("");
				}
				catch(USBDDeviceMissingException e){
					updateMessage(e.getMessage());
					switchState(NO_DEVICE_ATTACHED);
				}
				catch(Exception e) {
					String msg = "Messages server could not be reached (no Internet connection?)";
					updateMessage(msg);
					logger.warn(msg, e);
					switchState(NO_INTERNET);
				}
				//null if the command failed
				if( text == null ) return;
				//split into individual notifications
				String[] messages = text.split("---");
				synchronized( noteList ) {
				//clear old data
				noteList.clear();
				anyUrgent = false;
				
				//empty response: no messages
				if( messages.length == 1 && messages[0].isEmpty() ) {
					// An empty response splits into a single empty string, which is how no
					// messages is recognized.
					switchState(NO_MESSAGES);
					return;
				}
				//go through messages, parse and create a Notification for each
				// Urgent notes go to the front, so they end up in reverse arrival order. For
				// example, urgent A then urgent B gives [B, A, ...].
				for( int i=0; i < messages.length; i++ ) {
					Notification note = Notification.parseNotification(messages[i]);
					if( "URGENT".equalsIgnoreCase(note.getType()) ) {
						// urgent messages are added to the beginning, making them easier to see
						noteList.add(0, note);
						anyUrgent = true;
					}
					else noteList.add(note);
				}
				}
				if( anyUrgent ) switchState(URGENT_MESSAGES_AVAILABLE);
				else switchState(MESSAGES_AVAILABLE);
			}
		}, "load_messages")).start();
	}
    
    /** Gets a copy of the loaded messages. */
	public ArrayList<Notification> getMessages() {	
		// A copy, so callers cannot change the internal list.
		synchronized( noteList ) {
			return new ArrayList<Notification>(noteList);
		}
	}
	/**
	 * @see getMessages()
	 * @return the number of loaded notifications
	 */
	public int getMessageCount() {
		synchronized( noteList ) { return noteList.size(); }
	}
	
	/**
	 * To match up with getMessages(); true is any sent messages were urgent, false if all were messages
	 * @return true if any messages sent are urgent
	 */
	public boolean hasUrgent() {
		return anyUrgent;
	}
	
	//static for no initialization
	//performs HMAC-SHA256
	public static String encrypt(String data) throws InvalidKeyException, NoSuchAlgorithmException {
    	// HMAC-SHA256 with the fixed key, returned as 64 lowercase hex characters. Both the key
    	// and data bytes use the platform default charset.
    	Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
 
    	SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
    	sha256_HMAC.init(secret_key);
    	
        return Hex.encodeHexString(sha256_HMAC.doFinal(data.getBytes()));
     }
	
	private String notificationsCommand( String command ) throws IOException,
			USBDDeviceMissingException {
		//No device? Then we can't grab info.
		if( serial == null ) 
			throw new USBDDeviceMissingException(
					"No device was found. Retrieving notifications requires an attached device.");

		logger.info("Sending Notifications command '" + command + "'");
		
		//If unable to create shared key, command won't be valid!
		String hashedSN;
		try{
	    	// The signed text is "serial,firstCode". For example, serial "A1" with code 5 signs
	    	// "A1,5". The URL carries the serial in clear, followed by this hash.
	    	hashedSN = encrypt(serial + "," + firstCode);
		}
		catch( Exception e1) {
			// On a hash failure the monitor switches to ERROR and returns null, which loadMessages
			// treats as a failed fetch.
			setErrorState("Could not hash device info."+ e1.toString());
			return null;
		}
		
		//Create URL
		String url = NOTIFICATIONS_URL + "/" + serial + "/" + hashedSN + "/" + command;
		
		//Attempt connection; the hash is kept out of the log
		logger.info("Attempting '" + NOTIFICATIONS_URL + "/" + serial + "/.../" + command + "'");
		// The response is read as US-ASCII and trimmed. An empty command fetches the list, an ID
		// marks it read, and ID + "/delete" deletes it.
		String text = FileUtility.readString( new URL(url).openStream(), "US-ASCII" ).trim();
		logger.info("- Received response.");
		
		return text;
	}
    
    
    /** Given the ID for a message, sets marks it as read. */
    public void flagMessageAsRead(final String id) {
    	logger.info("Marking message '" + id + "' as read...");
    	
    	(new Thread( new Runnable() {
    		public void run() {
    			try{
    				// The response is ignored, and the local list and state stay unchanged.
    				notificationsCommand(id);
    			}
    			catch(USBDDeviceMissingException e){
    				//Would have been caught before...
    			}
    			catch (Exception e) {
    				new ErrorDialog(e,
						    		"Message could not be marked as read (no Internet connection?)");
    			}
    		}
    	}, "mark_as_read")).start();
    }
    
    
    
    /** Given the ID for a message, deletes that message off the server and from the loaded list. */
    public void deleteMessage(final String id) {
    	
    	logger.info("Deleting message '" + id + "'...");
    	
    	(new Thread( new Runnable() {
    		public void run() {
    			try{
    				notificationsCommand(id + "/delete");
    				// Only the first note with the ID is removed. The immediate break stops the
    				// loop before it iterates the modified list.
    				synchronized( noteList ) {
    				for( Notification note : noteList ) {
    					if( note.getID().equals(id) ) {
    						noteList.remove(note);
    						break;
    					}
    				}
    				// Urgent notes are kept at the front, so the first note tells whether any remain.
    				anyUrgent = !noteList.isEmpty() && "URGENT".equalsIgnoreCase(noteList.get(0).getType());
    				}
    				// The state is recomputed from emptiness and the remaining urgent notes.
    				if( noteList.isEmpty() )
    					switchState(NO_MESSAGES);
    				else if( anyUrgent ) switchState(URGENT_MESSAGES_AVAILABLE);
    				else switchState(MESSAGES_AVAILABLE);
    			}
    			catch (final Exception e) {
    				new ErrorDialog(e,
						    		"Message could not delete message.");
    			}
    		}
    	}, "delete_message")).start();
    }
    
}
