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
 * Holds the notifications fetched from the server for the attached device and shows their state
 * through the inherited status condition. It observes the device monitor, so attaching a new
 * device triggers a reload.
 */
public class NotificationMonitor extends StatusMonitor implements StatusListener {
	private static final Logger logger = Logger.getLogger(NotificationMonitor.class);

	/** Class variable used for the 'no messages waiting' condition. */
	public static final StatusCondition NO_MESSAGES = new StatusCondition(StatusListener.Status.ALL_GOOD);
	
	/** Class variable used for the 'no USB device attached' condition. */
	public static final StatusCondition NO_DEVICE_ATTACHED = new StatusCondition(StatusListener.Status.OUT_OF_ORDER);
	
	/** Class variable used when checking server for messages. */
	public static final StatusCondition CHECKING_FOR_MESSAGES = new StatusCondition(StatusListener.Status.CHECKING);
	
	/** Class variable used when waiting for notification of device. */
	public static final StatusCondition CHECKING_FOR_DEVICE = new StatusCondition(StatusListener.Status.CHECKING);
	
	/** Class variable used when there's an announcement available. */
	public static final StatusCondition ANNOUNCEMENT_AVAILABLE = new StatusCondition(StatusListener.Status.WARNING);
	
	
	/** Class variable used when there's an alert available. */
	public static final StatusCondition ALERT_AVAILABLE = new StatusCondition(StatusListener.Status.ERROR);
	
	/** Class variable used when there's an urgent message available. */
	public static final StatusCondition URGENT_MESSAGES_AVAILABLE = new StatusCondition(StatusListener.Status.ERROR);
	
	/** Class variable used for the 'no Internet' condition. */
	public static final StatusCondition NO_INTERNET = new StatusCondition(StatusListener.Status.OUT_OF_ORDER);
	
	/** Web address of the notifications server. */
	private static final String NOTIFICATIONS_URL = "https://messages.example";
	
	/** Singleton instance. */
	private static NotificationMonitor notes = null;
	/** Singleton instance of USB monitor. */
	private final SessionStatusMonitor deviceInfo = SessionStatusMonitor.getDevice();
	
	/** Most recently seen serial number. */
	private String serial = null;
	/** First ordering code of the device. */
	private String firstCode = "";
	
	/** List of notes found on the server. */
	private ArrayList<Notification> noteList = new ArrayList<Notification>();
	
	/** Whether any of the notes are at 'urgent' status. */
	private boolean anyUrgent = false;
	
	/** Whether any of the notes are at 'alert' status. */
	private boolean anyAlert = false;
	
	/** Key used to sign the device info in requests. */
	private static final String key = "HMAC_KEY_PLACEHOLDER";
	
	
	/**
	 * Gets the singleton instance, creating it if necessary.
	 * 
	 * @return Instance of monitor.
	 */
	public static NotificationMonitor getNotifications() {
		// Created on first call; creating it starts observing the device monitor.
		if (notes == null) {notes = new NotificationMonitor();}
		return notes;
	}
	
	
	/**
	 * Creates the login notes monitor.
	 */
	private NotificationMonitor() {
		// Start watching the device info.
		deviceInfo.addObserver(this);
		getMessages();
	}
	
	
	/**
	 * Action to take when the device info changes.
	 * 
	 * @param watched	Object being observed for changes.
	 * @param msg		Implementation required but extra info ignored.
	 */
	public void update(Observable watched, Object msg) {
		// See if we have device info now.
		String newSerial = deviceInfo.getSerial();
		// A device counts as present only with both a serial and a positive ordering code; if
		// either is missing, the code treats the device as absent.
		int newCode = deviceInfo.getFirstOrderingCode();
		if ((newSerial != null) && (newCode > 0)) {
			// Only load the messages if this is a *new* device.
			if (newSerial.equals(serial)) {return;}
			logger.debug("New device attached - check for messages.");
			// The serial is recorded before loading because notificationsCommand refuses to run
			// while it is null.
			serial = newSerial;
			// Zero-padded to nine digits for the signed device info, e.g. 1234 becomes
			// "000001234".
			firstCode = String.format("%09d", newCode);
			loadMessages();
		}
		// Otherwise there is no device.
		else {
			// Clearing the serial makes later server commands fail with USBDDeviceMissingException
			// until a device is seen again.
			serial = null;
			updateMessage("Found no attached T.O.V.A. USB device. \n" +
					"\nA T.O.V.A. USB device must be attached to receive account notifications.");
			switchCondition(NotificationMonitor.NO_DEVICE_ATTACHED);
		}
	}
	
	
	/**
	 * Checks server for any new messages and displays the results.
	 */
	public void refresh() {
		// Without a device, the load below ends in NO_DEVICE_ATTACHED; this only shows a waiting
		// status first.
		if (serial == null) {
			// Show a 'waiting for device' message.
			updateMessage("Checking for an attached T.O.V.A. USB device...");
			switchCondition(NotificationMonitor.CHECKING_FOR_DEVICE);
		}
		loadMessages();
	}

	
	/**
	 * Gets any messages from the server and updates display.
	 */
	public void loadMessages() {
		// CHECKING_FOR_MESSAGES is set at once on the caller's thread; the worker thread sets the
		// final condition later.
		logger.info("Checking messages");
		updateMessage("Checking for notifications...");
		switchCondition(CHECKING_FOR_MESSAGES);
		
		// Perform the listing in a separate thread.
		new Thread(new Runnable() {
			public void run() {
				String text = null;
				try {
					// A blank command just returns the listing.
					text = notificationsCommand("");					
				}
				catch (USBDDeviceMissingException e) {
					updateMessage(e.getMessage());
					switchCondition(NO_DEVICE_ATTACHED);
				}
				catch (Exception e) {
					String msg = "Messages server could not be reached (no Internet connection?)";
					updateMessage(msg);
					logger.warn(msg, e);
					switchCondition(NO_INTERNET);
				}
				if (text == null) {return;}	// Error message already displayed.
					
				// Display the messages.
				String[] messages = text.split("---");
				synchronized (noteList) {
				noteList.clear();
				anyUrgent = false;
				anyAlert = false;
				if ((messages.length == 1) && (messages[0].isEmpty())) {
					switchCondition(NO_MESSAGES);
					return;
				}
				// Urgent notes always go to the front. Alerts go to the front only until an urgent
				// note has been seen in this listing, and to the end after that. Everything else
				// is appended in server order.
				for (int i = 0; i < messages.length; i++) {
					Notification note = Notification.parseNotification(messages[i]);
					if ("URGENT".equalsIgnoreCase(note.getType())) {
						noteList.add(0, note);
						anyUrgent = true;
					}
					else if ("ALERT".equalsIgnoreCase(note.getType())) {
						if (anyUrgent) {noteList.add(note);}
						else {noteList.add(0, note);}
						anyAlert = true;
					}
					else {noteList.add(note);}
				}
				// Update icon based on status of messages.
				if (anyUrgent) {switchCondition(URGENT_MESSAGES_AVAILABLE);}
				else if (anyAlert) {switchCondition(ALERT_AVAILABLE);}
				else {switchCondition(ANNOUNCEMENT_AVAILABLE);}
				}
			}
		}, "load_messages").start();
		
	}
			
	/**
	 * Returns the current messages.
	 * 
	 * @return Messages currently available.
	 */
	public ArrayList<Notification> getMessages() {
		// Returns a copy, so callers can't add to or remove from the monitor's own list; the
		// Notification objects themselves are shared.
		synchronized (noteList) {
			return new ArrayList<Notification>(noteList);
		}
	}
	
	/**
	 * Gets the number of messages we're currently holding.
	 * 
	 * @return Number of messages that have been received.
	 */
	public int getMessageCount() {
		synchronized (noteList) {
			return noteList.size();
		}
	}
		
	/**
	 * Gets whether we have any messages marked 'urgent'.
	 * @return Whether any 'urgent' messages have been received.
	 */
	public boolean hasUrgent() {
		return anyUrgent;
	}

	
	/**
	 * Builds the account access string to be used in requests. 
	 * @param data		Information to be encrypted.
	 * @return			Hex-format encrypted string.
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 */
	public static String encrypt(String data) throws InvalidKeyException, NoSuchAlgorithmException {
	    // HMAC-SHA256 of the data with the class key, returned as 64 lowercase hex characters (32
	    // bytes). getBytes() uses the platform default charset for both key and data.
	    Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
	    SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
	    sha256_HMAC.init(secret_key);

	    return Hex.encodeHexString(sha256_HMAC.doFinal(data.getBytes()));
	}

	
	/**
	 * Sends a command to the server and returns the result.
	 * @param command	Text of command to send.
	 * @return Server response text.
	 * @throws IOException 
	 * @throws USBDDeviceMissingException 
	 */
	private String notificationsCommand(String command) throws IOException, USBDDeviceMissingException {
		// The serial is part of the URL path, so no request is made without a device.
		if (serial == null) {
			throw new USBDDeviceMissingException("No device was found. Retrieving notifications requires an attached device.");
		}
		logger.info("Sending Notifications command '"+command+"'");
		// Build full URL.
		String url, text, hashedSN;
		try {
			hashedSN = encrypt(serial+","+firstCode);
		}
		catch (Exception e) {
			// Returns null instead of throwing; loadMessages treats a null result as already
			// reported.
			setErrorState("Could not hash device info."+e.toString());
			return null;
		}
		// The path is serial/signature/command: "" lists messages, "<id>/" marks one read, and
		// "<id>/delete" deletes it.
		url = NOTIFICATIONS_URL+"/"+serial+"/"+hashedSN+"/"+command;
		// The hashed device info is an access token, so keep it out of the log.
		logger.info("Attempting '"+NOTIFICATIONS_URL+"/"+serial+"/***/"+command+"'");
		// Get response from server.
		text = FileUtility.readString((new URL(url)).openStream(), "US-ASCII");
		// Trimming turns a whitespace-only reply into "", which loadMessages reads as no messages.
		text = text.trim();
		logger.info("- Received response.");
		logger.debug(text);
		return text;
	}
	
	/**
	 * Marks a message as having been read.
	 * 
	 * @param id		ID of message to mark read.
	 */
	public void flagMessageAsRead(final String id) {
		logger.info("Marking message '"+id+"' as read...");
		// Send the command in a separate thread.
		new Thread(new Runnable() {
			public void run() {
				// The reply is not used; any failure other than a missing device is shown in a
				// dialog.
				try {notificationsCommand(id+"/");}
				// If the device was removed, don't do anything.
				catch (USBDDeviceMissingException e) {}
				catch (Exception e) {
					new ErrorDialog(e, "Message could not be marked as read (no Internet connection?)");
				}
			}
		}, "mark_as_read").start();
	}
	
	/**
	 * Deletes a message from the server.
	 * 
	 * @param id			ID of message to delete.
	 */
	public void deleteMessage(final String id) {
		logger.info("Deleting message '"+id+"'...");
		// Delete from server in a separate thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The local list changes only after the server command returns without an
					// exception.
					notificationsCommand(id+"/delete");
					// Remove the message from the list.
					synchronized (noteList) {
					for (Notification note: noteList) {
						// Only the first note with this ID is removed. Leaving the loop right
						// after remove avoids a ConcurrentModificationException from the for-each
						// iterator.
						if (note.getID().equals(id)) {noteList.remove(note); break;}
					}
					anyUrgent = false;
					anyAlert = false;
					for (Notification note: noteList) {
						if ("URGENT".equalsIgnoreCase(note.getType())) {anyUrgent = true;}
						else if ("ALERT".equalsIgnoreCase(note.getType())) {anyAlert = true;}
					}
					// Update the icon for the new list.
					if (noteList.isEmpty()) {switchCondition(NO_MESSAGES);}
					else if (anyUrgent) {switchCondition(URGENT_MESSAGES_AVAILABLE);}
					else if (anyAlert) {switchCondition(ALERT_AVAILABLE);}
					else {switchCondition(ANNOUNCEMENT_AVAILABLE);}
					}
					
				}
				catch (Exception e) {
					new ErrorDialog(e, "Message could not delete message.");
				}
			}
		}, "delete_message").start();
	}

}
