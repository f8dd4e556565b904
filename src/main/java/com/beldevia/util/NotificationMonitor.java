/*
 * Fetches account notifications for the attached device as a singleton status monitor. It observes
 * SessionStatusMonitor, and update records a changed serial and ordering code before starting
 * loadMessages. loadMessages runs notificationsCommand on a background thread, splits the reply on
 * "---" into Notifications with urgent ones first, and switches the status condition.
 * flagMessageAsRead and deleteMessage send further commands on their own threads. noteList is
 * guarded by synchronizing on itself.
 */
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
 * Checks the notifications server for account notifications for the
 * attached device.
 *
 */
public class NotificationMonitor extends StatusMonitor implements StatusListener {
	private static final Logger logger = Logger.getLogger(NotificationMonitor.class);

	// Conditions
	public static final StatusCondition NO_MESSAGES = 
		new StatusCondition(Status.ALL_GOOD);

	/**
	 * Shares the OUT_OF_ORDER status with NO_INTERNET; the message set alongside it tells the two
	 * cases apart.
	 */
	public static final StatusCondition NO_DEVICE_ATTACHED =
		new StatusCondition(Status.OUT_OF_ORDER);

	public static final StatusCondition CHECKING_FOR_MESSAGES = 
		new StatusCondition(Status.CHECKING);

	public static final StatusCondition CHECKING_FOR_DEVICE = 
		new StatusCondition(Status.CHECKING);

	public static final StatusCondition MESSAGES_AVAILABLE = 
		new StatusCondition(Status.WARNING);

	public static final StatusCondition URGENT_MESSAGES_AVAILABLE = 
		new StatusCondition(Status.ERROR);

	public static final StatusCondition NO_INTERNET = 
		new StatusCondition(Status.OUT_OF_ORDER);
	
	private static final String NOTIFICATIONS_URL = "https://notifications.company.example/csn";
	
	private static NotificationMonitor notes = null;
	
	private final SessionStatusMonitor deviceInfo = SessionStatusMonitor.getDevice();
	/**
	 * Null until the device monitor reports a serial; notificationsCommand refuses to contact the
	 * server while it is null.
	 */
	private String serial = null;
	/**
	 * Device ordering code joined with the serial as the HMAC input that authenticates each
	 * request.
	 */
	private int firstCode = 0;
	
	/**
	 * Urgent notifications sit at the front; each load clears and rebuilds the list.
	 */
	private ArrayList<Notification> noteList = new ArrayList<Notification>();
	private boolean anyUrgent = false;
	
	/**
	 * @return Always returns an instance of this class. Does not return a
	 * new instance.
	 */
	public static NotificationMonitor getNotifications() {
		// The first call builds the instance, which registers with the device monitor so update
		// runs on each device status change.
		if( notes == null)
			notes = new NotificationMonitor();
		return notes;
	}
	
	private NotificationMonitor() {
		deviceInfo.addObserver(this);
		
		getMessages();
	}

	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object arg) {
		String newSerial = deviceInfo.getSerial();
		// A null or unchanged serial is ignored, so repeated reports for the same device do not
		// refetch.
		if ( newSerial == null || newSerial.equals(serial))
			return;
		
		logger.debug("New device status.");
		serial = newSerial;
		int code = deviceInfo.getFirstOrderingCode();
		// Only a positive ordering code counts as a usable device; otherwise the monitor reports
		// that no device is attached.
		if( code > 0) {
			logger.debug("New device attached - check for messages.");
			firstCode = code;
			loadMessages();
		} else {
			String msg = "Found no attached T.O.V.A. USB device. \n\n"+ "" +
					"A T.O.V.A. USB device must be attached to receive account notifications.";
			updateMessage(msg);
			switchStatus(NO_DEVICE_ATTACHED);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.beldevia.util.StatusMonitor#refresh()
	 */
	public void refresh() {
		// Before any serial is known, it only reports that it is checking; the actual load waits
		// for update.
		if ( serial == null) {
			updateMessage("Checking for an attached T.O.V.A. USB device...");
			switchStatus(CHECKING_FOR_DEVICE);
		} else
			loadMessages();
	}
		
	/**
	 * Sets the checking status at once and returns; the request and parsing run on the
	 * "load_messages" thread.
	 */
	public void loadMessages() {
		logger.info("Checking messages");
		updateMessage("Checking for notifications...");
		switchStatus(NotificationMonitor.CHECKING_FOR_MESSAGES);
		
		new Thread(new Runnable() {
			public void run() {
				// Check device
				String text = null;
				try {
					text = notificationsCommand("");
				} catch (USBDDeviceMissingException ex) {
					updateMessage(ex.getMessage());
					switchStatus(NotificationMonitor.NO_DEVICE_ATTACHED);
				} catch (Exception ex) {
					String msg = "Messages server could not be reached "
						+ "(no Internet connection?)";
					updateMessage(msg);
					logger.warn(msg, ex);
					switchStatus(NotificationMonitor.NO_INTERNET);
				}				
				// text stays null after either catch, or when hashing failed, so the previous list
				// and status are left as set there.
				if ( text == null)
					return;
					
				// Update messages
				String[] messages = text.split("---");
				synchronized (noteList) {
				noteList.clear();
				anyUrgent = false;
				if (messages.length == 1 && messages[0].isEmpty()) {
					// No message
					switchStatus(NO_MESSAGES);
				} else {
					for(int i=0; i<messages.length; i++) {
						// Parse message
						Notification note = Notification.parseNotification(messages[i]);
						
						// Add urgent message at top, add others at bottom
						if( "URGENT".equalsIgnoreCase(note.getType())) {
							// Inserting at index 0 reverses the order among urgent notices: types
							// N, U1, U2 end up as [U2, U1, N].
							noteList.add(0, note);
							anyUrgent = true;
						} else {
							noteList.add(note);
						}
					}
					
					// Update messages
					if ( anyUrgent) {
						// Any urgent messages take precedence
						switchStatus(NotificationMonitor.URGENT_MESSAGES_AVAILABLE);
					} else {
						switchStatus(NotificationMonitor.MESSAGES_AVAILABLE);
					}
				}
				}
			}
		}, "load_messages").start();
	}
	
	/**
	 * @return A copy of all the notifications found.
	 */
	public ArrayList<Notification> getMessages() {
		synchronized (noteList) {
			// A copy lets callers iterate without holding the lock while the loader or a delete
			// rewrites the list.
			return new ArrayList<Notification>(noteList);
		}
	}
	
	public int getMessageCount() {
		synchronized (noteList) {
			return noteList.size();
		}
	}
	
	public boolean hasUrgent() {
		return anyUrgent;
	}
	
	/**
	 * Raw key bytes for the request HMAC, taken with the platform default charset.
	 */
	private static final String key = "HMAC_KEY_PLACEHOLDER";
	/**
	 * Computes HMAC-SHA256 over the default-charset bytes of data and returns it as 64 lowercase
	 * hex characters.
	 */
	public static String encrypt(String data) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(),"HmacSHA256");
        sha256_HMAC.init(secret_key);

        return Hex.encodeHexString(sha256_HMAC.doFinal(data.getBytes()));
     }
	
	/**
	 * Commands that can be send via the Notifications URL.
	 * @param command
	 * @return Server response.
	 * @throws IOException when the connection experiences network Internet
	 * connection problems. Normally wrap this call in a try/catch for Exception.
	 * @throws USBDDeviceMissingException 
	 */
	private String notificationsCommand(String command) throws IOException, USBDDeviceMissingException {
		if( serial == null)
			throw new USBDDeviceMissingException("No device was found. "
					+ "Retrieving notifications requires an attached device.");
		
		logger.info("Sending Notifications command '" + command + "'");
		
		// The URL parts
		String hashedSN;
		try {
			// For serial "AB12" and ordering code 5, the hashed input is "AB12,5".
			hashedSN = encrypt(serial + "," + firstCode);
		} catch (Exception hashError) {
			setErrorState("Could not hash device info." + hashError.toString());
			// Returning null after setting the error state leaves callers to treat the request as
			// producing no reply.
			return null;
		}

		// Build URL
		String url = NOTIFICATIONS_URL
			+ "/" + serial + "/" + hashedSN + "/" + command;
		
		// The device hash authenticates the request, so it is kept out of the log
		logger.info("Attempting '" + NOTIFICATIONS_URL + "/" + serial + "/***/" + command + "'");
		// Reads the whole reply as US-ASCII and trims it, so a reply of only whitespace becomes
		// the empty no-messages case.
		String text = FileUtility.readString(new URL(url).openStream(), "US-ASCII").trim();
		logger.info("- Received response.");
		return text;
	}

	/**
	 * Mark a message as 'read'.
	 * @param id
	 */
	public void flagMessageAsRead(final String id) {
		// Fire-and-forget: the reply is ignored and the local list is not changed.
		logger.info("Marking message '" + id + "' as read...");
		
		new Thread(new Runnable() {
			public void run() {
				try {
					notificationsCommand(id);	
				} catch (USBDDeviceMissingException ex) {
					// Suppress
				} catch (Exception ex) {
					new ErrorDialog(ex,"Message could not be marked as read "
							+ "(no Internet connection?)");
				}
			}
		}, "mark_as_read").start();
	}
	
	/**
	 * Deletes a notification.
	 * @param id
	 */
	public void deleteMessage(final String id) {
		logger.info("Deleting message '" + id + "'...");
		
		new Thread(new Runnable() {
			public void run() {
				try {
					// The local copy is removed only after the server call returns without
					// throwing.
					notificationsCommand(id + "/delete");
					
					// Remove from memory
					synchronized (noteList) {
					for(Notification note : noteList) {
						if ( note.getID().equals(id)) {
							noteList.remove(note);
							// Breaking right after the removal stops the for-each from advancing
							// its iterator over the changed list.
							break;
						}
					}

					// Update message count
					anyUrgent = !noteList.isEmpty() && "URGENT".equalsIgnoreCase(noteList.get(0).getType());
					if ( noteList.isEmpty())
						switchStatus(NO_MESSAGES);
					else if ( anyUrgent)
						switchStatus(URGENT_MESSAGES_AVAILABLE);
					else 
						switchStatus(MESSAGES_AVAILABLE);
					}
				} catch (Exception ex) {
					new ErrorDialog(ex,"Message could not delete message.");
				}
			}
		}, "delete_message").start();
	}
}
