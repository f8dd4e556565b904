/*
 * Turns one block of server text into an immutable notification. parseNotification splits the
 * block into lines and fills subject, ID and type from lines starting with the three markers.
 * Every other line is trimmed and appended to the message with "<br>". The getters only read these
 * fields.
 */
package com.beldevia.util;

import org.apache.log4j.Logger;

/**
 * A notification parsed from a block of server text, with its subject, ID,
 * type and message.
 * 
 */
public class Notification {
	private static final Logger logger = Logger.getLogger(Notification.class);

	private static final String SUBJECT = "|Message-Subject:";
	private static final String ID = "|Message-ID:";
	private static final String TYPE = "|Message-Type:";
	
	private String message;
	private String subject;
	private String id;
	private String type;

	/**
	 * "|Message-ID: 42\nHi" gives id "42", message "Hi<br>", subject "" and type null. A repeated
	 * marker keeps its last value, and a block with no ID gets "NO_ID_FOUND".
	 */
	public static Notification parseNotification(String text) {
		String msg = "";
		String subject = "";
		String id = null;
		String type = null;
		
		String[] lines = text.split("\n");
		for (int j=0; j<lines.length; j++) {
			String line = lines[j];
			
			if (line.startsWith(SUBJECT)) { 				// Subject
				subject = line.substring(SUBJECT.length()).trim();
			} else if (line.startsWith(ID)) { 			// ID
				id = line.substring(ID.length()).trim();
			} else if (line.startsWith(TYPE)) {		// Type
				type = line.substring(TYPE.length()).trim();
			} else {												// Message
				// Blank lines still add "<br>", so line spacing carries into the HTML message.
				msg += line.trim() + "<br>";				
			}	
		}
		
		if ( id == null)
			id = "NO_ID_FOUND";
		logger.debug(id + " - " + subject + " - " + msg);
		
		Notification note = new Notification();
		note.message = msg;
		note.id = id;
		note.type = type;
		note.subject = subject;
		
		return note;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public String getMessage () {
		return message;
	}
	
	public String getID () {
		return id;
	}
	
	public String getType() {
		return type;
	}
}
