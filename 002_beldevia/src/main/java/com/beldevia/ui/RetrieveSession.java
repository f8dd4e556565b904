/*
 * Reads a test session from the USB device, asks the user whether to save it, stores it through
 * Hibernate and then clears the device. retrieveAnySession reads the device status and branches on
 * it. With no session it handles the leftover log. With only session info it clears the device. A
 * credited session is saved straight away. Any other session goes through confirmCredit, whose
 * chosen Option decides whether retrieveSessionData copies the data into a stored TestInfo.
 * retrieveEAVSession follows the same credit, save and clear order with a TestInfo the caller
 * supplies. The data is always read from the device before it is cleared.
 */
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
import com.beldevia.util.MonitorCalibration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class RetrieveSession {
	private static final Logger logger = Logger.getLogger(RetrieveSession.class);
	/**
	 * A single shared formatter, used only to log the device session date.
	 */
	private static final DateFormat fmtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * A queued request that runs retrieveAnySession in the NEW_TEST_SESSION scenario, so the user
	 * sees the Erase/Cancel form of the save dialog.
	 */
	public static final USBDRequest<TestInfo> warnUserOfSession = new USBDRequest<TestInfo>() {
		@Override
		public TestInfo run(USBD d) throws USBDException, IOException {
			TestInfo test = RetrieveSession.retrieveAnySession(d,
					Scenario.NEW_TEST_SESSION);
			// A result that already holds events is turned into null. The caller gets a TestInfo
			// back only when the retrieved one has a null event list.
			if (test != null && test.getEvents() != null) {
				test = null;
			}
			return test;
		}
	};

	private static final String maybeTSR = "If you experience this error multiple times, please send this error to the TOVA Company using our technical support request (TSR) system.";
	private static final String sendTSR = "Please send this error to the TOVA Company using our technical support request (TSR) system to alert us to the problem.";

	/**
	 * Results: null when the device has no session, has only session info, or the user erased it.
	 * The raw device TestInfo when the save dialog failed or the user chose Continue or Cancel;
	 * the device is left as it is in those cases. The saved test when the user saved.
	 */
	public static final TestInfo retrieveAnySession(USBD device, Scenario scenario)
			throws USBDException, IOException {
		TestInfo test = null;
		USBDProgress p = new USBDProgress(SubjectsFrame.getMainWindow());
		p.setIndeterminate(true);
		try {
			// The status is read before the startup commands below, so every later branch uses the
			// state the device reported first.
			USBDStatus status = USBDStatus.request.run(device);

			if (scenario == Scenario.STARTUP){
				USBDCommands.credit.run(device);
				USBDCommands.clearErrorHistory.run(device);
			}

			if (status.session == USBDStatus.Session.NONE) {
				String text = "";
				try {
					text = USBDCommands.readlog.run(device);
				} catch (USBDBadCommandException ex) {
					// No log could be read; go on with an empty one.
				}
				final String logData = text;
				// With an empty log nothing is stored and no dialog is shown, but calibration is
				// still cleared below.
				if (!logData.isEmpty()){
					int i = logData.indexOf("\n");
					if (i > 0) {
						String pteVersion = logData.substring(0, i);
						// Only a first log line that begins with "8." is stored as the PTE version
						// in the system preferences.
						if (pteVersion.substring(0,2).equals("8.")){
							SystemPrefs prefs = SystemPrefs.get();
							prefs.setPTEVersion(pteVersion);
							prefs.flush();
						}
					}
					final StringBuilder msg = new StringBuilder();
					msg.append("There is important technical information from the PTE. ");
					msg.append("Can this information be sent to T.O.V.A. Technical Support?");
					// Runs later on the event dispatch thread, after this method has already
					// returned null.
					SwingUtilities.invokeLater(new Runnable() { public void run() {
						char ret =
								TOptionPane.showOptionDialog(msg.toString(),"Send PTE log",
										new TButton[]{
											new TButton("Yes", 'y'),
											new TButton("Not now", 'n'),
											new TButton("Never", 'v')
										});
						// 'y' has no break. Yes sends the log and then also queues clearSession,
						// just as Never does. 'n' does nothing, so the log is offered again next
						// time.
						switch (ret) {
							case 'y':
								TechSupportFrame.sendPTELog(logData);
							case 'v':
								// The clear is queued rather than run on the device directly,
								// because this code is on the dispatch thread and no longer inside
								// the device request. A failed connection only shows an error
								// dialog.
								USBD.queue(new USBD.ExceptionHandler() {
									@Override
									public void lostConnection(Exception cause) {
										new ErrorDialog(cause,"Could not clear logged data.");
									}	
								}, USBDCommands.clearSession);
						}
					}});

				}
				USBDCommands.clearCalibration.run(device);
				p.done();
				return null;
			}

			p.setNote("Getting session info...");
			TestInfo results = USBDCommands.getSession.run(device);
			String type = results.getSessionEnvironment();

			// Calibration is read only for visual tests. Its dialog is shown whatever the session
			// status turns out to be below.
			if (results.isVisual()) {
				// Read and display the calibration
				MonitorCalibration check = new MonitorCalibration(USBDCommands.getCalibration.run(device));
				// The dialog is shown later on the EDT.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						new StartupCalibrationResultsDialog(check, type);
					}});
			}

			if (status.session == USBDStatus.Session.SESSIONONLY) {
				p.setNote("Clearing session info from USBD...");
				USBDCommands.clearSession.run(device);
				USBDCommands.clearCalibration.run(device);
				// The "no test data" note appears only at startup, for a PTE session with a
				// non-zero format, and only if the PTE was not cancelled.
				if (scenario == Scenario.STARTUP && type.equals("PTE")
						&& results.getFormat() != 0 && !UI.didCancelPTE()) {
					final StringBuilder s = new StringBuilder();
					s.append("Note: There is no test data on the T.O.V.A. USB device, ");
					s.append("even though the T.O.V.A. launched a Precision Test ");
					s.append("Environment (PTE) session the last time it was run.");
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							TOptionPane.showMessageDialog(s.toString(),
									"Returned from PTE");
						}});
				}
				p.done();
				return null;
			}

			p.setNote("Getting session summary...");
			final Option o;
			// A session that is already credited skips the dialog and is always saved.
			if (status.session == USBDStatus.Session.CREDITED) {
				o = Option.SAVE_TEST_RESULTS;
			} else {
				o = confirmCredit(device, type, scenario);
			}
			// confirmCredit returns null only when the dialog thread was interrupted or failed.
			// The raw results are returned and the device is not cleared.
			if (o == null) {
				p.done();
				return results;
			}

			switch (o) {
			case SAVE_TEST_RESULTS:
				p.setNote("Finding incomplete test in database...");
				logger.info("Dated: " + fmtTime.format(results.getDate().getTime()));
				// Finds a stored test with the same guid that has no events yet, meaning it was
				// created before the run and is waiting for data.
				List<TestInfo> tests = findTest(results);
				if (tests.size() == 0) {
					String msg = "Can't find matching test in database.";
					logger.warn(msg);
					JOptionPane.showMessageDialog(
							null,
							msg + " Select subject for test.");
					SubjectInfo subject =
							MatchSubjectDialog.selectSubject(
									SubjectsFrame.getMainWindow(),
									results.getSubject());
					// If no subject is chosen, the exception leaves the device uncleared; the
					// finally block still closes the progress dialog.
					if (subject == null) {
						throw new RuntimeException(msg);
					}
					test = results;
						test.setSubject(subject);
						// The session number is one more than the subject's highest stored
						// session; for example, a highest of 4 gives 5.
						test.setSession(getNextSessionNumber(test.getSubject()));
				} else {
					test = tests.get(0);
					if (tests.size() > 1) {
						logger.warn("Multiple subjects match the External A/V test");
					}
				}

				retrieveSessionData(device, test, p, type);
				break;
			case CONTINUE_WITHOUT_SAVING:
				p.done();
				return results;
			case CANCEL:
				p.done();
				return results;
			}
			// Reached after a save or after ERASE_DATA. ERASE_DATA has no case, so the device is
			// cleared and test, still null, is returned.
			p.setNote("Clearing test results from USBD...");
			USBDCommands.clearSession.run(device);
			USBDCommands.clearCalibration.run(device);
		} finally {
			p.done();
		}
		return test;
	}

	public static enum Scenario {
		EAV_SESSION_FINISHED, EAV_SESSION_LOOKS_BAD, EAV_SESSION_ABORTED, STARTUP, NEW_TEST_SESSION
	}

	public static Option retrieveEAVSession(USBD device, TestInfo test, USBDProgress p,
			boolean isAbortedTest) throws USBDException, IOException {

		p.setIndeterminate(true);
		String type = "EAV";

		p.setNote("Getting session summary...");
		USBDCommands.SessionSummary summary = USBDCommands.getSessionSummary.run(device);
		// The session counts as bad when button presses times 4 are fewer than the resumable
		// events. For example, 10 presses against 50 events gives 40 < 50, so it is bad.
		boolean tooFewButtonPresses = summary.numberOfButtonPressesInMeasuredEventList*4 < summary.totalNumberOfResumeableEvents;
		// An aborted test takes precedence over the button-press check.
		Scenario s = isAbortedTest ? Scenario.EAV_SESSION_ABORTED : 
			tooFewButtonPresses ? Scenario.EAV_SESSION_LOOKS_BAD : 
				Scenario.EAV_SESSION_FINISHED;

		final Option o = confirmCredit(device, type, s);
		// A null option comes from an interrupted or failed dialog. The device is not cleared.
		if (o == null) {
			return Option.CONTINUE_WITHOUT_SAVING;
		}
		// ERASE_DATA has no case and falls through to the clearing. The EAV dialogs never offer
		// CANCEL.
		switch (o) {
		case SAVE_TEST_RESULTS:
			retrieveSessionData(device, test, p, type);
			break;
		case CONTINUE_WITHOUT_SAVING:
			return o;
		}
		p.setNote("Clearing test results from USBD...");
		USBDCommands.clearSession.run(device);
		USBDCommands.clearCalibration.run(device);
		return o;
	}

	/**
	 * Fills the caller's TestInfo from the device. It must run before the session is cleared,
	 * because it reads the session data, user, serial and versions from the device.
	 */
	private static void retrieveSessionData(USBD device, TestInfo test,
			USBDProgress p, String type) throws USBDException, IOException {
		p.setNote("Retrieving test results...");
		TestInfo result = USBDCommands.getSessionData.run(device);
		test.setDate(result.getDate());
		test.setEvents(result.getEvents());
		test.setErrors(result.getErrors());
		if (test.isVisual())
			test.setCalibrationTimes(result.getCalibrationTimes());
		test.setUserType(USBDCommands.user.run(device).name());
		test.setSerial(USBDCommands.serial.run(device));

		StringBuilder deviceVersions = new StringBuilder();
		for (USBDCommands.DeviceVersion dv : USBDCommands.versions.run(device)) {
			deviceVersions.append(dv.toString());
		}
		// The earlier device-version text is read before it is overwritten and folded into the new
		// value. For example, a type of PTE with an earlier value X gives "<device versions>(PTE,
		// X)", and with no earlier value gives "<device versions>(PTE)".
		String pteVersion = test.getDeviceVersions();
		deviceVersions.append('(').append(type);
		if (pteVersion != null) {
			deviceVersions.append(", ").append(pteVersion);
		}
		deviceVersions.append(')');

		test.setDeviceVersions(deviceVersions.toString());

		p.setNote("Writing to database...");
		saveOrUpdate(test);
	}

	@Transactional
	private static Integer getNextSessionNumber(SubjectInfo subject) {
		logger.info("Finding the next session number");
		Session session = DB.getCurrentSession();
		// max over no rows returns null, so a subject's first session gets number 1.
		Query q = session.createQuery("select max(session) from SessionInfo where subjectid = " + subject.getId());
		Object oval = q.uniqueResult();
		if (oval == null) {
			return 1;
		} else {
			return ((Integer) oval).intValue() + 1;
		}
	}

	/**
	 * Messages follow the declaration order of USBDStatus.Error, not the map's order, and are
	 * separated by newlines. Only the error names are checked, except DUPLICATE_CAN_MESSAGE, whose
	 * count must be above 3: 4 adds the text, 3 does not.
	 */
	public static String usbdErrorMessage(Map<String, Integer> errors) {
		boolean paused = false;
		StringBuilder sb = new StringBuilder();
		for (USBDStatus.Error e : USBDStatus.Error.values()) {
			if (errors.containsKey(e.name())) {
				if (sb.length() > 0){
					sb.append("\n");
				}
				switch(e) {
				case BROWNOUT_DETECTED:
					sb.append("The USB device has experienced a power glitch.\n");
					sb.append(maybeTSR);
					break;
				case CAN_BUS_ERROR:
					sb.append("The USB device is experiencing trouble communicating with the microswitch and/or sync interface.\n");
					sb.append(maybeTSR);
					break;
				case CAN_COMMUNICATIONS_ERROR:
					sb.append("The microswitch is experiencing trouble communicating with the USB device.\n");
					sb.append(maybeTSR);
					break;
				case DUPLICATE_CAN_MESSAGE:
					if (errors.get(e.name()) > 3) {
						sb.append("Your microswitch is malfunctioning and should be replaced as soon as possible.\n");
						sb.append(sendTSR);
					}
					break;
				case FLASH_COMPARE_ERROR:
				case FLASH_ERASE_ERROR:
				case FLASH_PREPARE_ERROR:
				case FLASH_WRITE_ERROR:
				case ISR_OVERRUN:
					sb.append("The USB device encountered an internal error: ");
					sb.append(e.name()+".\n");
					sb.append("Please send this message to the TOVA Company using our technical support request (TSR) system as soon as possible.");
					break;
				case MICROSWITCH_BAD_POWER:
					sb.append("The microswitch has experienced a power glitch.\n");
					sb.append(maybeTSR);
					break;
				case MICROSWITCH_BROKEN_SWITCH:
					sb.append("The microswitch is broken. Please replace as soon as possible and do NOT use it for testing.\n");
					sb.append(sendTSR);
					break;
				case NO_STATUS_MESSAGE_RECEIVED_ERROR:
					sb.append("The microswitch has been disconnected. Please reconnect the microswitch.\n");
					sb.append("If your microswitch is securely plugged in, you may need to replace your microswitch.");
					break;
				case SYNC_BROWN_OUT:
					sb.append("The sync interface has experienced a power glitch.\n");
					sb.append(maybeTSR);
					break;
				case SYNC_NOT_CONFIGURED:
					sb.append("The sync interface was reset before or during the test.\n");
					sb.append(maybeTSR);
					break;
				case PAUSE_COUNT:
					paused = true;
					break;
				}
			}			
		}
		// A pause is reported only when no other error produced text. A pause together with a
		// brownout yields just the brownout message.
		if (sb.length() == 0 && paused) {
			sb.append("The user interrupted the test.");
		}
		return sb.toString();
	}

	/**
	 * Each option pairs a button caption with the key char that the option dialog returns.
	 * valueOfKey maps a returned key back to an option.
	 */
	public static enum Option {
		SAVE_TEST_RESULTS("Save test results", 's'), 
		ERASE_DATA("Erase data", 'e'), 
		CONTINUE_WITHOUT_SAVING("Continue without saving", 'o'), 
		CANCEL("Cancel", 'c');
		private char key;
		private String caption;

		private Option(String caption, char key) {
			this.caption = caption;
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

		protected static Option valueOfKey(char key) {
			for (Option option : Option.values()) {
				if (option.getKey() == key) {
					return option;
				}
			}
			// An unknown key gives null, which makes confirmCredit's dialog loop show the dialog
			// again.
			return null;
		}
	}

	/**
	 * Builds the save prompt for the scenario, shows it on the dispatch thread and returns the
	 * confirmed Option. With no stimuli given it returns ERASE_DATA without asking, so callers
	 * clear the device silently.
	 */
	private static Option confirmCredit(USBD device, String env,
			Scenario scenario) throws USBDException, IOException {
		final USBDCommands.SessionSummary summary = USBDCommands.getSessionSummary.run(device);
		final long stimuliCount = summary.givenStimuli();
		if (stimuliCount == 0) {
			logger.info("Automatically clearing aborted session with no data from device");
			return Option.ERASE_DATA;
		}
		// Integer percentage, truncated. For example, 150 of 600 stimuli gives 25, and 1 of 3
		// gives 33.
		final String stats = (100 * summary.givenStimuli() / summary.totalStimuli())
				+ "% of stimuli administered, with "
				+ summary.numberOfButtonPressesInMeasuredEventList
				+ " button presses";
		final StringBuffer msg = new StringBuffer();
		List<TButton> buttons = new ArrayList<TButton>();
		buttons.add(Option.SAVE_TEST_RESULTS.toButton());
		// The buttons depend on the scenario. NEW_TEST_SESSION offers Save, Erase and Cancel.
		// EAV_SESSION_FINISHED offers only Save and Continue. The rest offer Save, Continue and
		// Erase.
		switch (scenario) {
		case EAV_SESSION_ABORTED:
			msg.append("Save the incomplete test results?").append("\n\n");
			msg.append("\u2022 NOTE: This will use one test credit.\n");
			msg.append("\u2022 WARNING: The test was aborted. The test had "
					+ stats + ".\n\n");
			msg.append("To throw out the aborted test's data, choose 'Erase data'.");
			buttons.add(Option.CONTINUE_WITHOUT_SAVING.toButton());
			buttons.add(Option.ERASE_DATA.toButton());
			break;
		case EAV_SESSION_LOOKS_BAD:
			msg.append("Save the test results?").append("\n\n");
			msg.append("\u2022 WARNING: This subject responded to fewer than "
					+ "50% of the targets (" + stats + ").")
					.append("\n");
			msg.append("\u2022 NOTE: This will use one test credit.");
			buttons.add(Option.CONTINUE_WITHOUT_SAVING.toButton());
			buttons.add(Option.ERASE_DATA.toButton());
			break;
		case EAV_SESSION_FINISHED:
			msg.append("Save the test results?").append("\n\n");
			msg.append("\u2022 NOTE: This will use one test credit.")
					.append("\n");
			msg.append("\u2022 The test had " + stats + ".");
			buttons.add(Option.CONTINUE_WITHOUT_SAVING.toButton());
			break;
		case STARTUP:
			if (env.equals("PTE")) {
				msg.append("Save the test results?\n\n");
				msg.append("\u2022 NOTE: This will use one test credit.\n");
				msg.append("\u2022 The test results that were given in the Precision Test Environment (PTE) ");
				msg.append("had " + stats + ".");
			} else {
				msg.append("WARNING: There are unsaved EAV test results on the T.O.V.A. device. ");
				msg.append("Save the test results?\n\n");
				msg.append("\u2022 NOTE: This will use one test credit.\n");
				msg.append("\u2022 The test results have " + stats + ".");
			}
			buttons.add(Option.CONTINUE_WITHOUT_SAVING.toButton());
			buttons.add(Option.ERASE_DATA.toButton());
			break;
		case NEW_TEST_SESSION:
			msg.append("WARNING: There are unsaved test results on the T.O.V.A. device. ");
			msg.append("Save the test results?\n\n");
			msg.append("\u2022 NOTE: This will use one test credit.\n");
			msg.append("\u2022 The test results have " + stats + ".");
			buttons.add(Option.ERASE_DATA.toButton());
			buttons.add(Option.CANCEL.toButton());
			break;
		}

		// When the device logged errors, their explanation is added to the text and a send button
		// carries the raw "name,count" lines.
		if (summary.hasErrors()) {
			msg.append("\n\n");
			msg.append(usbdErrorMessage(summary.errors));
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Integer> e: summary.errors.entrySet()) {
				sb.append(e.getKey())
				.append(",")
				.append(e.getValue())
				.append("\n");
			}
			buttons.add(TechSupportFrame.getSendButton(null,sb.toString()));
		}
		// A one-slot array lets the Runnable hand its answer back. invokeAndWait blocks the caller
		// until the loop ends, and Swing rejects it when called from the dispatch thread itself.
		final Option[] response = new Option[1];
		final String message = msg.toString();
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Loops until an option is confirmed. An unmatched key, or a Cancel in the
					// confirmation box, leaves the slot null and shows the main dialog again.
					while (response[0] == null) {
						TButton[] buttonArray = (TButton[]) buttons
								.toArray(new TButton[buttons.size()]);
						response[0] = Option.valueOfKey(TOptionPane
								.showOptionDialog(message,
										"Save test results?", buttonArray));
						if (response[0] != null) {
							StringBuffer msg = new StringBuffer(
									"Warning!\n\n");
							switch (response[0]) {
							case ERASE_DATA:
								msg.append("Are you sure you want to erase the test results? ");
								msg.append("This test's data will be lost forever if you continue.");
								msg.append("\n\nThe test had " + stats);
								break;
							case CONTINUE_WITHOUT_SAVING:
								msg.append("The test results have not been retrieved from the T.O.V.A. ");
								msg.append("USB device and saved into the T.O.V.A. database. ");
								msg.append("They could be lost if they are not saved now.\n\n");
								msg.append("Are you sure you want to continue without saving the test data?");
								break;
							// SAVE_TEST_RESULTS and CANCEL need no confirmation. continue
							// re-checks the loop condition, which is now non-null, so the loop
							// ends.
							default:
								continue;
							}
							final TButton[] buttons2 = { response[0].toButton(),
									Option.CANCEL.toButton() };
							if (TOptionPane.showOptionDialog(msg.toString(),
									response[0].getCaption() + "?", buttons2) == Option.CANCEL
									.getKey()) {
								response[0] = null;
							}
						}
					}
				}});
		} catch (InterruptedException e) {
			logger.error("",e);
			return null;
		} catch (InvocationTargetException e) {
			logger.error("",e);
			return null;
		}
		return response[0];
	}

	/**
	 * Matches on guid only among tests whose events collection is empty, so a test that already
	 * holds data is never picked again.
	 */
	@Transactional
	private static List<TestInfo> findTest(TestInfo test) {
		final Session session = DB.getCurrentSession();
		final Criteria c = session.createCriteria(TestInfo.class);
		// Match by guid among tests that have no events yet.
		c.add(Restrictions
				.conjunction()
				.add(Restrictions.eq("guid", test.getGuid()))
				.add(Restrictions.isEmpty("events")));
		List<TestInfo> tests = c.list();
		return tests;
	}

	@Transactional
	private static void saveOrUpdate(TestInfo testInfo) {
		final Session session = DB.getCurrentSession();
		session.saveOrUpdate(testInfo);
	}
}
