/*
 * Shows the state of an attached device and its remaining test credits in a status pane, driven by
 * the shared SessionStatusMonitor this pane observes. refresh() puts the pane into a checking
 * state, disables both buttons and asks the monitor to refresh. When the monitor notifies
 * observers, update() reads the device state and builds an HTML message. For an attached device it
 * also gets a status from updateCredits() and may raise it when data is waiting. Text and button
 * changes are posted to the event dispatch thread. The check button runs its device query on a
 * background thread and calls refresh() when a session is retrieved.
 */
package com.beldevia.ui;

import com.beldevia.usbd.CheckForSession;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.util.SessionStatusMonitor;
import com.beldevia.util.StatusCondition;
import com.beldevia.util.StatusListener;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class DeviceStatusPane extends StatusPane {
	private static final Logger logger = Logger.getLogger(DeviceStatusPane.class);

	private final JButton orderButton, checkBtn;

	/**
	 * Shared monitor that update() reads state, error, credits, serial and status from. The
	 * constructor registers this pane with it, so no update arrives before that registration.
	 */
	private final SessionStatusMonitor deviceInfo = SessionStatusMonitor.getDevice();
	/**
	 * Set by updateCredits() and appended by update() in the same attached-state pass, so it
	 * always matches the credit count just read.
	 */
	private String creditText;

	public DeviceStatusPane() {
		super("Credits");
		setStatusText("No T.O.V.A. USB device attached.");
		// Initial look until the monitor's first notification replaces it.
		setStatus(StatusListener.Status.OUT_OF_ORDER);
		deviceInfo.addObserver(this);
		orderButton = new JButton(SubjectsFrame.getMainWindow().getCreditsAction());
		specificButtons.add(TPanel.wrap(orderButton));
		orderButton.setText("Order additional credits");
		orderButton.setMnemonic(KeyEvent.VK_O);

		settingsButton.setEnabled(false);
		specificButtons.add(TPanel.wrap(checkBtn = new JButton(new AbstractAction("Check for session") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
	    			new Thread ("check-for-session") {
	    				@Override
					public void run() { // Checking the device should not block the event dispatch thread.
	    					try {
	    					    // The switch has no default, so any other result leaves the pane
	    					    // unchanged and shows no message.
	    					    switch (CheckForSession.checkUSBD()) {
	    					    case SESSION_RETRIEVED:
	    						SwingUtilities.invokeLater(new Runnable() {
	    							@Override
								public void run() {
	    								DeviceStatusPane.this.refresh();
	    							}
	    						});
	    						break;
	    					    case NO_SESSION:
	    						SwingUtilities.invokeLater(new Runnable() {
	    							@Override
								public void run() {
	    								JOptionPane.showMessageDialog(null, "No test session was found.", 
	    										"No Session Found", JOptionPane.INFORMATION_MESSAGE);
	    							}
	    						});
	    						break;
	    					    }
	    					} 
	    					catch(USBDDeviceMissingException ignore) {}
	    					catch (Exception ex) { new ErrorDialog(ex); }
	    				}
	    			}.start();
			}

		})));
		checkBtn.setMnemonic(KeyEvent.VK_K);
	}

	/**
	 * Maps a credit count to message text and a status. Zero or less gives bold red "no test
	 * credits" and ERROR, 1 to 3 gives red "only N" and WARNING, and more gives plain text and
	 * ALL_GOOD. For example, 2 gives "You have only 2 test credits remaining." plus the warning
	 * sentence, and 1 drops the plural "s".
	 */
	private StatusListener.Status updateCredits(int credits) {
		String style, styleEnd, amount, also;
		StatusListener.Status status;
		if (credits <= 0) {
			style = "<font color=red><b>";
			styleEnd = "</b></font>";
			amount = "no";
			also = " You will not be able to administer tests without test credits.";
			status = StatusListener.Status.ERROR;
		} else if (credits <= 3) {
			style = "<font color=red>";
			styleEnd = "</font>";
			amount = "only " + credits;
			also = " You will not be able to administer tests without test credits.";
			status = StatusListener.Status.WARNING;
		} else {
			style = styleEnd = also = "";
			amount = "" + credits;
			status = StatusListener.Status.ALL_GOOD;
		}
		creditText = style + "You have " + amount + " test credit" + (credits == 1 ? "" : "s") + " remaining." + also + styleEnd;
		// Re-enables the order button that refresh() disabled. It is posted to the event dispatch
		// thread because update() may run on the monitor's thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				orderButton.setEnabled(true);
			}
		});
		return status;
	}

	@Override
	public void refresh() {
		setStatusText("Checking for attached T.O.V.A. USB device...");
		setStatus(StatusListener.Status.CHECKING);
		deviceInfo.refresh();
		checkBtn.setEnabled(false);
		orderButton.setEnabled(false);	
	}

	/**
	 * The status starts as the state's own. In the attached state it is replaced by the credit
	 * status, then combined with WARNING through raisePriorityTo when session or credited data is
	 * waiting. A state matching none of the branches leaves only the opening div in the message.
	 */
	public void update(Observable obs, Object obj) {
		final StringBuilder statusMsg = new StringBuilder("<html><div style='text-align: center;'>");
		StatusCondition state = deviceInfo.getDeviceState();
		boolean isSessionData = false;
		StatusListener.Status newStatus = state.getStatus();
		if(state == SessionStatusMonitor.CHECKING) {
			statusMsg.append("Checking device status...");
		} else if(state == SessionStatusMonitor.ERROR) {
			Exception e = deviceInfo.getError();
			statusMsg.append("<b><font color=red>")
			.append("There was an error: " + e.toString())
			.append("</font>");
		} else if(state == SessionStatusMonitor.MISSING) {
			statusMsg.append("No T.O.V.A. USB device attached.");
		} else if(state == SessionStatusMonitor.BAD_FIRMWARE) {
			statusMsg.append("<b><font color=red>")
			.append("Device contains bad firmware. Please update the firmware immediately.")
			.append("</font>");
		} else if(state == SessionStatusMonitor.ATTACHED) {
			final StatusListener.Status creditStatus = updateCredits(deviceInfo.getCredits());
			statusMsg.append("Serial #: " + deviceInfo.getSerial());
			newStatus = creditStatus;
			USBDStatus deviceStatus = deviceInfo.getStatus();
			// With no device status, the session line is skipped but the serial and credit text
			// are still shown.
			if(deviceStatus != null) {
				switch(deviceStatus.session) {
					case NONE:
						statusMsg.append("<br><br>Device is cleared of data and ready for testing.");
						break;
					case SESSIONONLY:
						statusMsg.append("<br><br>Device has been prepared for a new test session.");
						break;
					case SESSIONDATA:
						newStatus = newStatus.raisePriorityTo(StatusListener.Status.WARNING);
						isSessionData = true;
						statusMsg.append("<br><br><b><font color=red>Device contains session data waiting to be saved.</font></b>");
						break;
					case CREDITED:
						newStatus = newStatus.raisePriorityTo(StatusListener.Status.WARNING);
						isSessionData = true;
						statusMsg.append("<br><br><b><font color=red>Device has credited data waiting to be saved.</font></b>");
				}
			}
			statusMsg.append("<br><br>").append(creditText);
		}
		setStatus(newStatus);
		// Copied into a final local so the posted Runnable can read it.
		final boolean hasSessionData = isSessionData;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The order button is enabled only for an attached device. The check button is
				// enabled only when session or credited data was found.
				orderButton.setEnabled(state == SessionStatusMonitor.ATTACHED);
				checkBtn.setEnabled(hasSessionData);
				setStatusText(statusMsg.toString());
			}
		});
	}
}
