package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDBadCommandException;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDProgress;
import com.beldevia.usbd.USBDRequest;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.usbd.USBDUnexpectedResponseException;
import com.beldevia.util.MonitorCalibration;

import java.awt.Dialog;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class RetrieveSession {
	private static final Logger logger = Logger.getLogger(RetrieveSession.class);
	
	private static final DateFormat fmtTime = new 
			SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static final DateFormat fmtDate = DateFormat.getDateInstance();
	private static final DateFormat fmtAtTime = DateFormat.getTimeInstance();

	/** What situation we're in */
	public enum Scenario { 
		EAV_SESSION_FINISHED,
		EAV_SESSION_LOOKS_BAD, // test looks bad
		EAV_SESSION_ABORTED, 
		STARTUP, 
		NEW_TEST_SESSION,
	}
	
	/** What button the user chose */
	public enum Option {
		SAVE_TEST_RESULTS("Save test results", 'v'),
		MORE_INFORMATION("More information", 'm'),
		ERASE_DATA("Erase data", 'e'),
		CONTINUE_WITHOUT_SAVING("Continue without saving", 'o'),
		CANCEL("Cancel", 'c');
		
		private char key;
		private String caption;
		private Option(String label, char key) {
			this.caption = label;
			this.key = key;
		}
		
		protected char getKey() {
			return key;
		}
		
		private String getCaption() {
			return caption;
		}
		protected TButton toButton() {
			return new TButton(caption, key);
		}
		
		/** Return the option with the given key, or null if there is none. */
		protected static Option valueOfKey(char key) {
			for (Option option : Option.values()) {
				if (option.getKey() == key) {
					return option;
				}
			}
			return null;
		}
	}
		
	/**
	 * Get the next session number for the given subject.
	 */
	@Transactional
	private static Integer getNextSessionNumber(SubjectInfo subject) {
		logger.info("Finding the next session number");
		Session session = DB.getCurrentSession();
		Query q = session.createQuery(
				"select max(session) from SessionInfo where subjectid = " + 
				subject.getId());
		// max() yields null when the subject has no sessions yet, giving session 1. Otherwise the
		// number is one past the highest, so 3 becomes 4.
		Integer maxSession = (Integer) q.uniqueResult();
		Integer integer;
		if (maxSession == null) {
			integer = 1;
		} else {
			integer = maxSession + 1;
		}
		return integer;
	}
	
	/**
	 * Check the device for a session that hasn't been saved yet and let the
	 * user decide what to do with it.
	 * @return the unsaved test results, or null if there are none.
	 * @throws IOException 
	 * @throws USBDException 
	 */
	public static final USBDRequest<TestInfo> warnUserOfSession = 
			new USBDRequest<TestInfo> () {
		public TestInfo run(USBD device) throws USBDException, IOException {
			TestInfo test = retrieveAnySession(device, Scenario.NEW_TEST_SESSION);
			if (test != null) {
				// A test that comes back with events was just written to the database by
				// retrieveSessionData. Only results still left unsaved on the device are passed
				// back.
				if (test.getEvents() != null) {
					test = null; // this has been saved already
				}
			}
			return test;
		}	
	};

	/** startup warning template */
	private static final String maybeTSR =
			"If you experience this error multiple times, " + 
					"please send this error to the TOVA Company using our technical support " +
					"request (TSR) system.";
	/** non-startup warning template */
	private static final String sendTSR =
			"Please send this error to the TOVA Company using our technical support " +
					"request (TSR) system to alert us to the problem.";

	/**
	 * Returns the results left on the device if they were not saved,
	 * the saved test if they were, or null if there was nothing to retrieve.
	 */
	public static final TestInfo retrieveAnySession(USBD device, Scenario scenario)
			throws USBDException, IOException {
		TestInfo test = null;
		SystemPrefs prefs = SystemPrefs.get();
		USBDProgress progress = new USBDProgress(SubjectsFrame.getMainWindow());
		progress.setIndeterminate(true);
		try {
			// get the session info from the device
			USBDStatus status = USBDStatus.request.run(device);
			if (scenario == Scenario.STARTUP) {
				USBDCommands.credit.run(device);
				// start with a clean slate
				USBDCommands.clearErrorHistory.run(device);
			}
			if (status.session == USBDStatus.Session.NONE) {

				// The status says there is no session, but we want to know
				// if anything is in the log.
				String text = "";
				// A device that rejects readlog is treated as having an empty log.
				try {
					text = USBDCommands.readlog.run(device);
				} catch (USBDBadCommandException bce) {
					// the device doesn't support reading the log; treat it as empty
				}
				final String logData = text;
				if (!logData.isEmpty()) {
					// The first line of the log holds the PTE version
					// if it starts with "8."
					int i = logData.indexOf("\n");
					// Requiring i > 0 means a log with no newline, or one starting with a newline,
					// records no version.
					if (i > 0) {
						String pteVersion = logData.substring(0, i);
						if (pteVersion.startsWith("8.")) {
							prefs.setPTEVersion(pteVersion);
						}
					}					
					prefs.setPTEResults("Special support information was returned by the PTE.");
					prefs.flush();
					StringBuilder msg = new StringBuilder();
					msg.append("There is important technical information from the PTE. ");
					msg.append("Can this information be sent to T.O.V.A. Technical Support?");
					SwingUtilities.invokeLater(new Runnable() { public void run() {
						new TechSupportFrame(msg.toString(), "Important technical Information",  
								logData);
					}});
				}
				// Calibration is cleared even when the device holds no session.
				USBDCommands.clearCalibration.run(device);
				progress.done();
				return null;
			}

			// validate and convert session info
			progress.setNote("Getting session info...");
			TestInfo results = USBDCommands.getSession.run(device);
			final String type = results.getSessionEnvironment();
			if (results.isVisual()) {
				// check the monitor calibration
				final MonitorCalibration check = 
						new MonitorCalibration(USBDCommands.getCalibration.run(device));
				SwingUtilities.invokeLater(new Runnable() { public void run() {
					new StartupCalibrationResultsDialog(check, type);
				}});
			}
	
			// there is session info but no results: clear it
			if (status.session == USBDStatus.Session.SESSIONONLY) {
				progress.setNote("Clearing session info from USBD...");
				USBDCommands.clearSession.run(device);
				USBDCommands.clearCalibration.run(device);
				// PTE results are reported only at startup and only when the PTE launch was not
				// cancelled.
				if (scenario == Scenario.STARTUP && type.equals("PTE")) {
					if (UI.didCancelPTE() == false) { 
						final String pteVersion = results.getDeviceVersions();
						final StringBuilder pteMessage = new StringBuilder();
						if (pteVersion == null) {
							pteMessage.append("A PTE session was launched, ");
							pteMessage.append("but the PTE failed to boot.");
							SwingUtilities.invokeLater(new Runnable() { public void run() {
								new ErrorDialog(pteMessage.toString());
							}});
						} else if (results.getFormat() == 0) {
							pteMessage.append("The T.O.V.A. 8 has returned from testing the PTE.");
						} else {
							pteMessage.append("There was no test data found on the T.O.V.A. USB device, ");
							pteMessage.append("even though the T.O.V.A. launched a Precision Test ");
							pteMessage.append("Environment (PTE) session the last time it was run.");
							SwingUtilities.invokeLater(new Runnable() { public void run() {
								TOptionPane.showMessageDialog(pteMessage.toString(), "Returned from PTE");
							}});
						}
						prefs.setPTEResults(pteMessage.toString());
						prefs.flush();
					}
				}
				progress.done();
				return null;
			}

			// Decide what to do with the results on the device.
			progress.setNote("Getting session summary...");
			Option option;
			// A credited session skips the prompt and is always saved.
			if (status.session == USBDStatus.Session.CREDITED) {
				// a credited session is saved automatically
				option = Option.SAVE_TEST_RESULTS;
			} else {
				USBDCommands.SessionSummary summary = USBDCommands.getSessionSummary.run(device);
				option = confirmCredit(summary, results, scenario);
			}
	
			// Null means the dialog was interrupted. The results are returned and the device is
			// left untouched.
			if (option == null) {
				progress.done();
				return results;
			}
	
			// Continue without saving and Cancel return before the device is cleared, so the
			// session stays on it. Erase data only falls through to the clearing below.
			switch (option) {
			case SAVE_TEST_RESULTS:
				progress.setNote("Finding incomplete test in database...");

				logger.info("Dated: " + fmtTime.format(results.getDate().getTime()));
				List<TestInfo> tests = findTest(results);
				// either populate the results as a new test if none found
				// or take the first match, then retrieve the session data
				if (tests.size() == 0) {
					String msg = "Can't find matching test in database.";
					logger.warn(msg);
					JOptionPane.showMessageDialog(null, msg + " Select subject for test.");
					SubjectInfo subject = MatchSubjectDialog.selectSubject(
							SubjectsFrame.getMainWindow(), results.getSubject());
					if (subject == null) {
						throw new RuntimeException(msg);
					} else {
						test = results;
						test.setSubject(subject);
						// Results saved under a picked subject become a new test with the next
						// session number for that subject.
						test.setSession(getNextSessionNumber(test.getSubject()));
					}
				} else {
					// When several tests match, the first one gets the data and the rest are only
					// logged.
					test = tests.get(0);
					if (tests.size() > 1) {
						logger.warn("Multiple subjects match the External A/V test");
					}
				}
				retrieveSessionData(device, test, progress, type);
				break;
			case MORE_INFORMATION:
				break;
			case CONTINUE_WITHOUT_SAVING:
				progress.done();
				return results;
			case CANCEL:
				progress.done();
				return results;
			case ERASE_DATA:
				// dump the session
				break;
			}
			
			// ErrorlogHistory only cleared on startup
			progress.setNote("Clearing test results from USBD...");
			USBDCommands.clearSession.run(device);
			USBDCommands.clearCalibration.run(device);
		} finally {
			// This runs on every path, including after the early returns that already called
			// done().
			progress.done();
		}
		// Null after Erase data; the saved test after Save test results.
		return test;
	}
	
	/**
	 * Ask the user what to do with the EAV session on the device, then either
	 * save it to the database or leave it on the device.
	 * @return the option the user chose.
	 */
	public static Option retrieveEAVSession(USBD device, TestInfo test, 
			USBDProgress progress, boolean isAbortedTest) throws USBDException, IOException {
		progress.setIndeterminate(true);
		String type = "EAV";

		progress.setNote("Getting session summary...");
		USBDCommands.SessionSummary summary = USBDCommands.getSessionSummary.run(device);

		// A session looks bad when the button presses times 4 fall short of the resumable events.
		// For example, 30 presses against 130 events gives 120 < 130, so it is flagged; 40 presses
		// (160) is not.
		boolean tooFewButtonPresses = summary.numberOfButtonPressesInMeasuredEventList * 4 < 
				summary.totalNumberOfResumeableEvents;
		// An aborted test always takes precedence over the button-press check, so an aborted
		// session never gets the looks-bad wording.
		Scenario scenario = isAbortedTest ? Scenario.EAV_SESSION_ABORTED : 
			tooFewButtonPresses ? Scenario.EAV_SESSION_LOOKS_BAD : 
			Scenario.EAV_SESSION_FINISHED;
		Option option = confirmCredit(summary, test, scenario);
		// Null means the dialog was interrupted; the session is left on the device.
		if (option == null) {
			option = Option.CONTINUE_WITHOUT_SAVING;
		}

		// Unlike retrieveAnySession, Cancel here still falls through and clears the session from
		// the device.
		switch (option) {
		case SAVE_TEST_RESULTS:
			retrieveSessionData(device, test, progress, type);
			break;
		case CONTINUE_WITHOUT_SAVING:
			return option;
		case CANCEL:
			break;
		case ERASE_DATA:
			// dump the session
			break;
		}

		// ErrorlogHistory only cleared on startup
		progress.setNote("Clearing test results from USBD...");
		USBDCommands.clearSession.run(device);
		USBDCommands.clearCalibration.run(device);

		return option;
	}
	
	/**
	 * Initialize the given test with data and events retrieved from
	 * the device and save it to the database.
	 */
	private static void retrieveSessionData(USBD device, TestInfo test, 
			USBDProgress progress, String type) throws USBDException, IOException {
		progress.setNote("Retrieving test results...");
		TestInfo result;
		// One retry after flushing the FIFOs and re-sending run. A second failure propagates to
		// the caller.
		try {
			result = USBDCommands.getSessionData.run(device);
		} catch (USBDUnexpectedResponseException uuree) {
			// flush the device and retry once
			logger.warn("getsessiondata returned nothing! Retrying once...");
			device.flushFIFOs();
			USBDCommands.run.run(device);
			result = USBDCommands.getSessionData.run(device);
		}
		// Device data is copied onto the given test rather than saving the device's object, so a
		// matched database row keeps its identity.
		test.setDate(result.getDate());
		test.setEvents(result.getEvents());
		test.setErrors(result.getErrors());
		if (test.isVisual()) {
			test.setCalibrationTimes(result.getCalibrationTimes());
		}
		test.setUserType(USBDCommands.user.run(device).name());
		test.setSerial(USBDCommands.serial.run(device));

		StringBuilder deviceVersions = new StringBuilder();
		for (USBDCommands.DeviceVersion dv : USBDCommands.versions.run(device)) {
			deviceVersions.append(dv.toString());
		}
		// The old device-versions value is read before it is overwritten. Versions "A" and "B",
		// type PTE and a stored "8.1" give "AB(PTE, 8.1)".
		String pteVersion = test.getDeviceVersions();
		// append the session type and the PTE version, if any
		deviceVersions.append('(').append(type);
		if (pteVersion != null) {
			deviceVersions.append(", ").append(pteVersion);
		}
		deviceVersions.append(')');
		test.setDeviceVersions(deviceVersions.toString());
		progress.setNote("Writing to database...");
		saveOrUpdate(test);
	}

	/** a formatted string of descriptions of the errors that occurred,
	 * or empty if none. */
	public static String usbdErrorMessage(Map<String, Integer> errors) {
		boolean paused = false;
		StringBuilder sb = new StringBuilder();
		// assemble a dialog about the problems
		for (USBDStatus.Error e : USBDStatus.Error.values()) {
			if (errors.containsKey(e.name())) {
				// A pause alone reports an aborted test. It is dropped whenever any other error
				// produced text.
				if (e == USBDStatus.Error.PAUSE_COUNT) {
					// special case, this is true if the test was paused;
					// only reported when there are no other errors
					paused = true;
				} else {
					if (sb.length() > 0) {
						sb.append("<br>");
					}
					switch(e) {
					case BROWNOUT_DETECTED:
						sb.append("The USB device has experienced a power glitch.<br>");
						sb.append(maybeTSR);
						break;
					// ISR_OVERRUN falls through and shares the flash-error message.
					case ISR_OVERRUN:
						// same message as for flash stuff
					case FLASH_WRITE_ERROR:
					case FLASH_ERASE_ERROR:
					case FLASH_PREPARE_ERROR:
					case FLASH_COMPARE_ERROR:
						sb.append("The USB device encountered an internal error: ");
						sb.append(e.name()).append(".<br>");
						sb.append("Please send this message to the TOVA Company using our technical support " +
								"request (TSR) system as soon as possible.");
						break;
					case SYNC_NOT_CONFIGURED:
						sb.append("The sync interface was reset before or during the test.<br>");
						sb.append(maybeTSR);
						break;
					case SYNC_BROWN_OUT:
						sb.append("The sync interface has experienced a power glitch.<br>");
						sb.append(maybeTSR);
						break;
					case CAN_BUS_ERROR:
						sb.append("The USB device is experiencing trouble communicating with the microswitch and/or sync interface.<br>");
						sb.append(maybeTSR);
						break;
					case CAN_COMMUNICATIONS_ERROR:
						sb.append("The microswitch is experiencing trouble communicating with the USB device.<br>");
						sb.append(maybeTSR);
						break;
					case DUPLICATE_CAN_MESSAGE:
						// Duplicate CAN messages produce text only when they occur more than 3
						// times.
						if (errors.get(e.name()).intValue() > 3) {
							sb.append("Your microswitch is malfunctioning and should be replaced as soon as possible.<br>");
							sb.append(sendTSR);
						}
						break;
					case MICROSWITCH_BROKEN_SWITCH:
						sb.append("The microswitch is broken. Please replace as soon as possible and do NOT use it for testing.<br>");
						sb.append(sendTSR);
						break;
					case MICROSWITCH_BAD_POWER:
						sb.append("The microswitch has experienced a power glitch.<br>");
						sb.append(maybeTSR);
						break;
					case NO_STATUS_MESSAGE_RECEIVED_ERROR:
						sb.append("The microswitch has been disconnected. Please reconnect the microswitch.<br>");
						sb.append("If your microswitch is securely plugged in, you may need to replace your microswitch.");
						break;
					case MICROSWITCH_IN_BOOTLOADER_MODE_ERROR:
						sb.append("The microswitch firmware is corrupt.<br>");
						sb.append("Reprogram the switch using Update Microswitch in the Check T.O.V.A. Hardware dialog.");
						break;

					}	
				}
			}
		}
		if (sb.length() == 0 && paused) {
			sb.append("The test was aborted before it could be completed.");
		}
		return sb.toString();
	}

	/** Show some extra information about the test to the user. */
	private static void showMoreInformation(USBDCommands.SessionSummary summary, TestInfo results) {
		StringBuffer msg = new StringBuffer();
		SubjectInfo subject = results.getSubject();
		// name
		if (!subject.getName().isEmpty()) {
			msg.append("Name: ").append(subject.getName()).append("\n");
		}
		// birthdate
		msg.append("Date of birth: ").append(
				fmtDate.format(subject.getBirthDate().getTime())).append("\n");
		// gender
		msg.append("Gender: ").append(subject.isMale() ? "Male":"Female");
		TOptionPane.showMessageDialog(msg.toString(), "Subject information");
	}
	
	/**
	 * Ask the user if the information on the device looks right
	 * @return the chosen option, or null if the dialog was interrupted
	 */
	private static Option confirmCredit(final USBDCommands.SessionSummary summary, 
			final TestInfo results, Scenario scenario) 
					throws USBDException, IOException {
		// with zero stimuli the test was aborted before it started, so there
		// is no use asking the user whether the data should be put in the database.
		long stimuliCount = summary.givenStimuli();
		// Zero given stimuli ends here with Erase data and shows no dialog, before any percentage
		// is computed.
		if (stimuliCount == 0) {
			logger.info("Automatically clearing aborted session with no data from device");
			return Option.ERASE_DATA;
		}
		
		// The multiplication by 100 comes before the integer division, so 150 of 200 gives 75 and
		// 199 of 200 gives 99, not 0.
		String stats = (100 * summary.givenStimuli() / summary.totalStimuli()) + 
				"% of stimuli administered, with " + summary.numberOfButtonPressesInMeasuredEventList + 
				" button presses";

		String env = results.getSessionEnvironment();
		
		// assemble message
		StringBuffer msg = new StringBuffer();
		String errorsSection = "";
		if (summary.hasErrors()) {
			errorsSection = "<b>Errors that occurred during the test:</b><br>";
			String errors = usbdErrorMessage(summary.errors);
			errorsSection += errors + "<br><br>";
		}
		if (results.getTestType() == 1) {
			msg.append("This visual T.O.V.A. test");
		} else if (results.getTestType() == 0) {
			msg.append("This auditory T.O.V.A. test");
		}
		msg.append(" was administered on ").append(
				fmtDate.format(results.getDate().getTime())).append(" at ").append(
				fmtAtTime.format(results.getDate().getTime()));
		if (results.getTester() != null && !results.getTester().isEmpty()) {
			msg.append(" by ").append(results.getTester());
		}
		msg.append(". ");
		if (summary.givenStimuli() == summary.totalStimuli()) {
			msg.append("The test was completed.");
		} else {
			msg.append("Only ").append(summary.givenStimuli()).append(
				" out of ").append(summary.totalStimuli()).append(
						" stimuli were administered.");
		}

		SystemPrefs prefs = SystemPrefs.get();
		List<TButton> buttons = new ArrayList<TButton>();
		buttons.add(Option.SAVE_TEST_RESULTS.toButton());
		buttons.add(Option.MORE_INFORMATION.toButton());

		// Every scenario keeps Save and More information. Only the finished EAV case omits Erase
		// data, and only a new test session offers Cancel instead of Continue without saving.
		switch (scenario) {
		case EAV_SESSION_FINISHED:
			msg.insert(0, "<b>Save the test results?</b><br><br>");
			msg.append("<ul>");
			msg.append("<li>NOTE: This will use one test credit.");
			msg.append("<li>The test results have ").append(stats).append(".");
			msg.append("</ul>");
			msg.append(errorsSection);
			buttons.add(Option.CONTINUE_WITHOUT_SAVING.toButton());
			break;
		case EAV_SESSION_LOOKS_BAD:
			msg.insert(0, "<b>Save the test results?</b><br><br>");
			msg.append("<ul>");
			msg.append("<li>WARNING: This subject responded to fewer than 50% of the targets (");
			msg.append(stats).append(").<br>");
			msg.append("<li>NOTE: This will use one test credit.");
			msg.append("</ul>");
			msg.append(errorsSection);
			buttons.add(Option.CONTINUE_WITHOUT_SAVING.toButton());
			buttons.add(Option.ERASE_DATA.toButton());
			break;
		case EAV_SESSION_ABORTED:
			msg.insert(0, "<b>Save the incomplete test results?</b><br><br>");
			msg.append("<ul>");
			msg.append("<li>NOTE: This will use one test credit.");
			msg.append("<li>The test had ").append(stats).append(".");
			msg.append("</ul>");
			msg.append(errorsSection);
			msg.append("To throw out the aborted test's data, choose 'Erase data'.<br><br>");
			buttons.add(Option.CONTINUE_WITHOUT_SAVING.toButton());
			buttons.add(Option.ERASE_DATA.toButton());
			break;
		case STARTUP:
			// a session was left on the device
			if (env.equals("PTE")) {
				prefs.setPTEResults("The last PTE session ran successfully.");
				prefs.flush();
				msg.insert(0, "<b>Save the test results?</b><br><br>");
				msg.append("<ul>");
				msg.append("<li>NOTE: This will use one test credit.");
				msg.append("<li>The test results that were given in the ");
				msg.append("Precision Test Environment (PTE) ");
				msg.append("had ").append(stats).append(".");
				msg.append("</ul>");
				msg.append(errorsSection);
			} else {
				msg.insert(0, "<b>There are unsaved EAV test results on the T.O.V.A. device. Save the test results?</b><br><br>");
				msg.append("<ul>");
				msg.append("<li>NOTE: This will use one test credit.");
				msg.append("<li>The test results have ").append(stats).append(".");
				msg.append("</ul>");
				msg.append(errorsSection);
			} 
			buttons.add(Option.CONTINUE_WITHOUT_SAVING.toButton());
			buttons.add(Option.ERASE_DATA.toButton());
			break;
		case NEW_TEST_SESSION:
			// unsaved results are on the device while a new test is being started
			msg.insert(0, "<b>WARNING: There are unsaved test results on the T.O.V.A. device. Save the test results?</b><br><br>");
			msg.append("<ul>");
			msg.append("<li>NOTE: This will use one test credit.");
			msg.append("<li>The test results have ").append(stats).append(".");
			msg.append("</ul>");
			msg.append(errorsSection);
			buttons.add(Option.ERASE_DATA.toButton());
			buttons.add(Option.CANCEL.toButton());
			break;
		}

		// Raw error names and counts are appended after the dialog text. The combined HTML is then
		// flattened for the log and the support button; for example, "<li>NOTE" becomes a line
		// starting with "• NOTE", and any other tags are stripped.
		if (summary.hasErrors()) { 
			// build string from errors data then send if requested.
			StringBuilder sb = new StringBuilder();
			Iterator<Entry<String,Integer>> iter = summary.errors.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Integer> entry = iter.next();
				sb.append("<br>");
				sb.append(entry.getKey());
				sb.append(",");
				sb.append(entry.getValue());
			}
			
			// For a PTE session this replaces the success text stored earlier for the startup
			// scenario.
			if (env.equals("PTE")) {
				prefs.setPTEResults("The last PTE session encountered errors: " + sb.toString());
				prefs.flush();
			}
			sb.insert(0, msg);
			String deHTMLized = sb.toString()
					.replaceAll("<br>", "\r\n").replaceAll("<li>", "\r\n\u2022 ").replaceAll("</ul>", "\r\n")
					.replaceAll("<[^>]*>", "");
			logger.error(env + " test had errors: " + deHTMLized );
			buttons.add(TechSupportFrame.getSendButton(null, deHTMLized));
		}
		
		// ok now show the dialog
		final Option[] response = new Option[1];
		final String message = "<html>" + msg.toString();
		try {
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {
				// The dialog is shown again until a choice sticks. A key that matches no Option
				// leaves the response null, as does More information or cancelling a confirmation.
				while (response[0] == null) {
					TButton[] buttonArray = buttons.toArray(new TButton[buttons.size()]);
					response[0] = Option.valueOfKey(
							TOptionPane.showOptionDialog(
								new JLabel(message),
								"Save test results?", buttonArray, '0',
								Dialog.ModalityType.DOCUMENT_MODAL));
					if (response[0] != null) {
						// options that need a confirmation
						StringBuffer msg = new StringBuffer("Warning!\n\n");
						switch (response[0]) {
						case SAVE_TEST_RESULTS:
							// Save and Cancel need no confirmation. Continuing with a non-null
							// response ends the loop.
							continue; // what we came for
						case ERASE_DATA:
							msg.append("Are you sure you want to erase the test results? ");
							msg.append("This test's data will be lost forever if you continue.");		
							msg.append("\n\nThe test had ").append(stats);
							break;
						case CANCEL:
							continue;
						case CONTINUE_WITHOUT_SAVING:
							msg.append("The test results have not been retrieved from the T.O.V.A. ");
							msg.append("USB device and saved into the T.O.V.A. database. ");
							msg.append("They could be lost if they are not saved now.\n\n");
							msg.append("Are you sure you want to continue without saving the test data?");
							break;
						case MORE_INFORMATION:
							showMoreInformation(summary, results);
							// Clearing the response after showing the subject details brings the
							// main dialog back, so More information is never returned.
							response[0] = null;
							continue;
						}
						// The confirmation offers only the chosen option and Cancel. Pressing
						// Cancel resets the response and the main dialog is shown again.
						TButton[] buttons2 = new TButton[] {
								response[0].toButton(), Option.CANCEL.toButton()
						};
						if (TOptionPane.showOptionDialog(
								msg.toString(),
								response[0].getCaption() + "?",
								buttons2) == Option.CANCEL.getKey()) {
							response[0] = null;
						}
					}
				}
			}});
		} catch (InterruptedException e) {
			logger.error("", e);
			return null;
		} catch (InvocationTargetException e) {
			logger.error("", e);
			return null;
		}
		return response[0];
	}
	
	/** Find the tests with the guid of the given results that have no events yet. */
	@Transactional
	private static List<TestInfo> findTest(TestInfo test) {
		Session session = DB.getCurrentSession();
		Criteria c = session.createCriteria(TestInfo.class);
		// Only tests with this guid that have no events yet can receive the device data, so a test
		// already filled in is never matched again.
		c.add(Restrictions.conjunction().add(Restrictions.eq("guid", test.getGuid())).
				add(Restrictions.isEmpty("events")));
		return c.list();
	}
	
	/** Save the test results under the transaction */
	@Transactional
	private static void saveOrUpdate(TestInfo testInfo){
		Session session = DB.getCurrentSession();
		// This inserts a test built from the device results, or updates one found by findTest.
		session.saveOrUpdate(testInfo);
	}
}
