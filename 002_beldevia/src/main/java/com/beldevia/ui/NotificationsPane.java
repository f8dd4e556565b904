/*
 * Shows how many notifications the shared NotificationMonitor holds, and opens NotificationsViewer
 * from its view button. refresh() only forwards to the monitor. The monitor then notifies
 * update(), which sets the status at once and posts the text and button changes to the event
 * dispatch thread. For a count of 0, the text depends on which monitor condition is current.
 */
package com.beldevia.ui;

import com.beldevia.util.NotificationMonitor;
import com.beldevia.util.StatusCondition;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The pane of main screen that displays message from T.O.V.A.
 */
public class NotificationsPane extends StatusPane {
	private static final Logger logger = Logger.getLogger(NotificationsPane.class);

	final JButton readBtn;
	private NotificationMonitor notes = null;

	public NotificationsPane() {
		super("Notifications");
		notes = NotificationMonitor.getNotifications();
		notes.addObserver(this);
		settingsButton.setEnabled(false);
		specificButtons.add(TPanel.wrap(readBtn = new JButton(new AbstractAction("View notifications") {
			public void actionPerformed(ActionEvent arg0) {
				viewMessage();
			}
		})));
		readBtn.setToolTipText("View all of your customer service notifications");
		// Stays disabled until update() finds at least one message.
		readBtn.setEnabled(false);
		readBtn.setMnemonic(KeyEvent.VK_V);
		refreshButton.setToolTipText("Get messages from the server");
	}

	private void viewMessage() {
		// NotificationsViewer.show raises an index below 1 to 1, so this opens the first message.
		NotificationsViewer.show(0);
	}
	@Override
	public void refresh() {
		notes.refresh();
	}

	/**
	 * Update the appearance of the pane 
	 * @see NotificationMonitor
	 */
	public void update(Observable obs, Object obj) {
		// Read once and captured, so the posted Runnable compares this same condition even if the
		// monitor changes meanwhile.
		final StatusCondition s = notes.getCondition();
		logger.debug("New update state - " + s.getStatus().toString());
		setStatus(s.getStatus());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Read inside the Runnable, so the count reflects the monitor when the event
				// thread runs, not when update() was called.
				final int count = notes.getMessageCount();
				if (count > 0) { 
					readBtn.setEnabled(true);
					// Plural only above one: 1 gives "1 message" and 3 gives "3 messages".
					setStatusText("You have " + count + " message" + (count > 1 ? "s" : "") + " from T.O.V.A. customer service.");
				} else { 
					readBtn.setEnabled(false);
					if (s == NotificationMonitor.NO_MESSAGES) { 
						setStatusText("You have no messages.");
					} else if (s == NotificationMonitor.DISABLED) { 
						setStatusText("Notifications from T.O.V.A. customer service have been disabled.");				
					} else { 
						setStatusText("<html><div style='text-align: center;'>"+notes.getLastError());
					}
				}
			}
		});
	}		
}
