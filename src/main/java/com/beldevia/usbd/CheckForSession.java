/*
 * Reports what was found when checking an attached USBD device for a stored test session.
 * checkUSBD runs a request that retrieves any session and, when it has events, queues a dialog
 * offering a report. askToViewReport drives that dialog. justCheckUSBD only asks whether the
 * device holds a session, credits or a log. touchUSBD sends a reset and logs any failure instead
 * of throwing it.
 */
package com.beldevia.usbd;

import com.beldevia.data.TestInfo;
import com.beldevia.ui.EditSessionInfo;
import com.beldevia.ui.RetrieveSession;
import com.beldevia.ui.SubjectsFrame;
import com.beldevia.ui.TButton;
import com.beldevia.ui.TOptionPane;
import com.beldevia.ui.ViewReportFrame;

import java.io.IOException;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public enum CheckForSession {
	NO_SESSION, RETRIEVE_CANCELED, SESSION_RETRIEVED;

	static final Logger logger = Logger.getLogger(CheckForSession.class);

	private static final USBDRequest<CheckForSession> retrieveSessionAndViewResults = new USBDRequest<CheckForSession>() {
		public CheckForSession run(USBD device) throws USBDException, IOException {
			logger.info("Checking for session data...");

			final TestInfo test = RetrieveSession.retrieveAnySession(device, RetrieveSession.Scenario.STARTUP);
			// A null test means no session was found, and a test without events is treated as a
			// canceled retrieval.
			if(test == null) {
				return NO_SESSION;
			} else if(test.getEvents()==null || test.getEvents().isEmpty()) {
				return RETRIEVE_CANCELED;
			} else {
				logger.info("Retrieved a test session.");

				// The dialog is queued on the Swing event thread, so the request returns
				// SESSION_RETRIEVED without waiting for the user.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						askToViewReport(test);
					}
				});
				return SESSION_RETRIEVED;
			}
		}
	};

	/**
	 * Checks for a session, retrieves it, and if found, gives the user an
	 * opportunity to generate a report from it immediately.
	 */
	public static CheckForSession checkUSBD() throws USBDDeviceMissingException, USBDException, IOException {
		return USBD.run(retrieveSessionAndViewResults);
	}
	
	public static void touchUSBD() {
		// Failures are logged rather than thrown; a missing device is an expected case and is
		// logged only at info level.
		try {
			USBD.run(USBDCommands.reset);
		} catch(USBDDeviceMissingException ex) {
			logger.info("No device was attached", ex);
		} catch(USBDException ex) {
			logger.warn("USBD returned illegal response", ex);
		} catch(IOException ex) {
			logger.warn("Some USBD I/O error", ex);
		}
	}

	public static void askToViewReport(final TestInfo test) {		
		char result = 'a';
		// Each "Add information" choice opens EditSessionInfo on TestInfo.loadLazy(test) and then
		// asks again. Any other choice ends the loop, and only 'v' opens the report.
		while(result == 'a') {
			result = TOptionPane.showOptionDialog(SubjectsFrame.getMainWindow(), "View the saved test results?", "View Report?",
				new TButton[] {
					new TButton("View report", 'v'),
					new TButton("Add information", 'a'),
					new TButton("Cancel", 'c')
			});
			if(result == 'a') new EditSessionInfo(TestInfo.loadLazy(test));
		}
		if(result == 'v') new ViewReportFrame(test);
	}
	
	/**
	 * @return true if this TOVA device currently has a finished test session,
	 * credits on its hard drive, or has generated a TOVA log file.
	 */
	public static boolean justCheckUSBD() {
		try {
			USBDStatus status = USBD.run(USBDStatus.request);
			
			// A session-only device counts as true unless its environment is "EAV". Format 0 first
			// shows a startup notice, and this call waits until that runnable has run on the event
			// thread.
			switch(status.session) {
			case SESSIONONLY:
				TestInfo test = USBD.run(USBDCommands.getSession);
				if(test.getSessionEnvironment().equals("EAV")) return false;
				if(test.getFormat()== 0) {
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							TOptionPane.showMessageDialog("The T.O.V.A. 8 has started up because a test PTE session was run.",
									"Startup");
						}
					});
				}
				return true;
			case SESSIONDATA:
			case CREDITED:
				return true;
			// With no session, the result is true only if the log read from the device is
			// non-empty.
			case NONE:
			default:
				return !USBD.run(USBDCommands.readlog).isEmpty();
			}
		} catch(USBDDeviceMissingException ex) {
			logger.debug("No device was attached", ex);
			return false;
		} catch(Exception ex) {
			logger.debug("Failed to retrieve a session (if any) from the attached device", ex);
			return false;
		}
	}	
}
