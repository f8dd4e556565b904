/*
 * Collects, validates and launches a new test session for a subject. newTest first asks the USB
 * device, through its command queue, whether a session is already stored, how many credits remain
 * and which session types it offers. It then opens this dialog, a credit-shortfall window or the
 * subjects window on the Swing thread. The dialog binds a TestInfo bean through a
 * PresentationModel to radio buttons, fields, a treatment list and custom session fields, so edits
 * write straight into the bean. Launch checks date, type and age, saves the bean in a transaction,
 * then starts a PTE or an external A/V session according to the shared launch settings model.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;
import com.beldevia.data.FieldDef;
import com.beldevia.data.LaunchSettings;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.CustomFields;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.db.TransactionalAspect;
import com.beldevia.ui.binding.MapValueAdapter;
import com.beldevia.ui.binding.SmartCalendarFormat;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;
import com.beldevia.util.PTESession;
import com.beldevia.util.Platform;
import com.beldevia.util.ServiceMonitor;
import com.beldevia.util.SleepMode;
import com.beldevia.util.StatusListener;
import com.beldevia.util.UpdateMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class NewTestFrame extends TDialog {

	private static final Logger logger = Logger.getLogger(NewTestFrame.class);
	private static final Format dateFormat = SmartCalendarFormat.getDateTimeInstance(SmartCalendarFormat.TEST_DATE_RANGE);

	/**
	 * Holds the current LaunchSettings; with identity checking on, replacing it with an equal but
	 * distinct object still notifies listeners, which the description label depends on.
	 */
	private final ValueModel launchSettings = new ValueHolder(null, true);
	/**
	 * The bean edited by every bound control on the form; it is saved and handed to the chosen
	 * session when Launch passes its checks.
	 */
	private final TestInfo test;

	/**
	 * Kept as a field, like the auditory button, so setTestFormat can recolour and relabel both
	 * after construction, including from TestFormatDialog.
	 */
	private JRadioButton visualButton;

	private JRadioButton auditoryButton;

	/**
	 * Shows a wait dialog, then either opens the service status pane or queues the device check
	 * that decides which window follows.
	 */
	public static void newTest(final SubjectInfo subject, final TestInfo testIn) {
		final TDialog waitDialog = new TDialog(null);
		JLabel label = new JLabel("Verifying T.O.V.A. hardware...");
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		waitDialog.add(label, BorderLayout.CENTER);

		final USBDCommand checkUSBD = new USBDCommand() {
			@Override
			public void run(USBD device) throws USBDException, IOException {
				// A non-null result stops here with only the wait dialog hidden, so no new session
				// is started while the device reports one.
				if (RetrieveSession.warnUserOfSession.run(device) != null) {
					waitDialog.setVisible(false);
					return;
				}

				SubjectsFrame.resetCreditCount();
				final Integer credits = USBDCommands.credit.run(device);

				// We need to check if the auditory test is available
				final boolean auditoryAvailable = Arrays.asList(USBDCommands.sessionTypes.run(device)).contains("tova-auditory");

				// The device values are captured in final locals and the windows are built on the
				// event dispatch thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						waitDialog.setVisible(false);
						// Null credits open the subjects window; otherwise the test dialog opens
						// if credits are positive or test limiting is off, so 0 credits with
						// limiting off still opens it, and 0 with limiting on shows the shortfall
						// window.
						if (credits == null) {
							new SubjectsFrame();
						} else if (credits > 0 || !Prefs.getPrefs().isLimitTests()) {
							new NewTestFrame(subject, testIn, auditoryAvailable);
						} else {
							new NeedMoreCreditsFrame(credits);
						}
					}
				});
			}
		};

		// On a missing device, OK re-shows the wait dialog and re-queues the same command with
		// this handler, so retries repeat until the user cancels; other errors only show an error
		// dialog.
		USBD.ExceptionHandler handler = new USBD.ExceptionHandler() {
			@Override
			public void lostConnection(Exception e) {
				waitDialog.setVisible(false);
				if(e instanceof USBDDeviceMissingException) {
          int reply = JOptionPane.showConfirmDialog(null,
              "No T.O.V.A. 8 hardware was found. Plug in your T.O.V.A. hardware and try again.",
					"T.O.V.A. Hardware Missing", JOptionPane.OK_CANCEL_OPTION);
          if(reply == JOptionPane.OK_OPTION) {
						// try again
						waitDialog.setVisible(true);
            USBD.queue(this,checkUSBD);
          }
				} else {
					new ErrorDialog(e, "Can't communicate with the T.O.V.A. USB device!");
				}
			}
		};

		waitDialog.pack();
		waitDialog.setLocationRelativeTo(null);
		waitDialog.setVisible(true);

		// On Windows, a service in ERROR state means the device is never queried; the status
		// window's service pane is shown instead.
		if (Platform.isWindows()
				&& ServiceMonitor.getService().getState().getStatus() == StatusListener.Status.ERROR) {
			waitDialog.setVisible(false);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					StatusWindow.showPaneInWindow(StatusWindow.SERVICE);
				}
			});
		} else {
			USBD.queue(handler, checkUSBD);
		}
	}

	/**
	 * Modal dialog over the main window; sleep mode is disabled here and turned back on by Cancel
	 * and by the PTE launch path.
	 */
	public NewTestFrame(final SubjectInfo subject,
			TestInfo testIn, boolean auditoryAvailable) {
		super(SubjectsFrame.getMainWindow(), "New Test Session", true);
		SleepMode.disable();

		Box fullFrame = Box.createVerticalBox();

		this.test = testIn;

		// Subject information
		final SubjectInformationPanel subjectInfoPanel = new SubjectInformationPanel(subject, true);
		subjectInfoPanel.setBorder(BorderFactory.createTitledBorder("Subject information"));

		fullFrame.add(subjectInfoPanel);

		// A test that already has a subject keeps its subject, visual flag and session number;
		// version, date and format below are overwritten either way.
		boolean existing = test.getSubject() != null;
		if(!existing) {
			test.setSubject(subject);
			test.setVisual(true);
		}

		// Test format
		test.setVersion(UpdateMonitor.getInstalledVersion());
		test.setDate(Calendar.getInstance());
		// The format follows the subject's current age, not the test date; see chooseFormat.
		test.setFormat(chooseFormat(subject));

		final PresentationModel testModel = new PresentationModel(test);

		// Both radio buttons write a short into testType: 1 for visual, 0 for auditory.
		final ValueModel testTypeModel = testModel.getModel("testType");
		JPanel sessionTypes = new JPanel(new BorderLayout());
		sessionTypes.setBorder(BorderFactory.createTitledBorder("Session type"));
		Box box = Box.createVerticalBox();
		visualButton = BasicComponentFactory.createRadioButton(
				testTypeModel, (short) 1, "Visual T.O.V.A. Test");
		auditoryButton = BasicComponentFactory.createRadioButton(
				testTypeModel, (short) 0, "Auditory T.O.V.A. Test                                     ");
		box.add(visualButton);
		// The auditory button is always created, only added when the device offers the auditory
		// session type, and setTestFormat still relabels it.
		if (auditoryAvailable) {
			box.add(auditoryButton);
		}
		sessionTypes.add(box, BorderLayout.WEST);
		// Must run after both buttons exist because it sets their text and colour.
		setTestFormat(test.getFormat());

		box = Box.createVerticalBox();
		box.add(new JButton(new AbstractAction("Advanced") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new TestFormatDialog();
			}
		}));
		sessionTypes.add(box, BorderLayout.EAST);
		fullFrame.add(sessionTypes);

		// Session information
		Box sessionInfoPanel = Box.createVerticalBox();
		sessionInfoPanel.setBorder(BorderFactory.createTitledBorder("Session information"));

		LabelledPanel sessionFieldsPanel = new LabelledPanel();

		// Session number
		ValueModel sessionNumberModel = testModel.getModel("session");
		// New tests get the subject's highest stored session number plus one.
		if(!existing) sessionNumberModel.setValue(getNextSessionNumber(subject));
		// Names in this set are left off the form: "Session number" here, and custom field names
		// below.
		Set hiddenFields = Prefs.getPrefs().getReadOnlySessionFields();
		if(!hiddenFields.contains("Session number")) {
			sessionFieldsPanel.add("Session number:",
					BasicComponentFactory.createIntegerField(sessionNumberModel,0));
		}

		// Date
		final String testDateLabelText = "Test Date:";

		// Make this final so we can reference it in the constructors in the inner classes
		final ValueModel testDateModel = testModel.getModel("date");

		// With automatic test time the date is only displayed and the timer below refreshes it;
		// otherwise it is an editable field whose changes update the shown age.
		if(AdminPrefs.getPrefs().getAutoTestTime()) {
			sessionFieldsPanel.add(testDateLabelText, BasicComponentFactory.createLabel(testDateModel, dateFormat));
		} else {
			sessionFieldsPanel.add(testDateLabelText,
					BasicComponentFactory.createFormattedTextField(testDateModel, dateFormat));

			// Keep the displayed age in step with the test date, starting now
			testDateModel.addValueChangeListener(new PropertyChangeListener() {
        {
          // The initializer runs the handler once at creation, so the age matches the test date
          // before any edit.
          propertyChange(null);
        }

				@Override
				public void propertyChange(PropertyChangeEvent e) {
					subjectInfoPanel.updateAge((Calendar) testDateModel.getValue());
				}
			});
		}

		// With automatic test time, every 60000 ms (one minute) the test date is reset to the
		// current time, until this dialog closes. A date the user edits is kept.
		final Timer clock = new Timer(60000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This resets the test time to the current system time.
				testDateModel.setValue(Calendar.getInstance());
			}
		});
		if(AdminPrefs.getPrefs().getAutoTestTime()) clock.start();
		// Stops the timer on close so it no longer writes into this dialog's model.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				clock.stop();
			}
		});

		// Tester
		sessionFieldsPanel.add("", Box.createVerticalStrut(5));
		JTextField testerText = BasicComponentFactory.createTextField(testModel.getModel("tester"));
		MaxLength.limit(testerText);
		Dimension dim = testerText.getPreferredSize();
		dim.width = dim.width + 200; // arbitrary
		testerText.setPreferredSize(dim);
		sessionFieldsPanel.add("Tester:", testerText);

		// Comments
		sessionFieldsPanel.add("", Box.createVerticalStrut(10));
		JTextArea commentsArea = BasicComponentFactory.createTextArea(testModel.getModel("comments"));
		// Comments are limited to 1024 characters.
		MaxLength.limit(commentsArea, 1024);
		commentsArea.setRows(8);
		commentsArea.setLineWrap(true);
		commentsArea.setWrapStyleWord(true);
		commentsArea.setFont(testerText.getFont()); //inherit from others
		ArrayListModel medications = new ArrayListModel(test.getMedications());
		test.setMedications(medications); //so that list changes are reflected in TestInfo
		MedicationPanel medicationPanel = new MedicationPanel(this, medications, test.isScreening());
		sessionFieldsPanel.add("Treatments:", medicationPanel);

		// Comments pane and custom session fields
		sessionFieldsPanel.add("", Box.createVerticalStrut(5));
		JScrollPane scrollPane = new JScrollPane(commentsArea);
		sessionFieldsPanel.add("Comments:", scrollPane);

		ValueModel customSessionFieldsModel = testModel.getModel("customFields");
		// Each custom session field is bound through MapValueAdapter into the test's customFields
		// value; the label uses the FieldDef's string form.
		for(Iterator iterator = CustomFields.getFields().getSessionFields().iterator(); iterator.hasNext();) {
			FieldDef customField = (FieldDef) iterator.next();

			sessionFieldsPanel.add("", Box.createVerticalStrut(10));
			if(hiddenFields.contains(customField.getName())) continue;

			ValueModel model = new MapValueAdapter(customSessionFieldsModel, customField);
			sessionFieldsPanel.add(customField + ":",  MaxLength.limit(BasicComponentFactory.createTextField(model,false)));
		}
		sessionInfoPanel.add(sessionFieldsPanel);

		// Launch Button
		final JLabel launchDescription = new JLabel("Default launch options", JLabel.CENTER);
		// Fires when the whole settings object is replaced and rebuilds the text at a fixed 400
		// width.
		launchSettings.addValueChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				LaunchSettings settings = (LaunchSettings) launchSettings.getValue();
				launchDescription.setText(getLaunchDescription(400, settings));
			}
		});
		// Fires when a property of the current settings object changes, using the label's present
		// width.
		new PresentationModel(launchSettings).addBeanPropertyChangeListener(new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				LaunchSettings settings = (LaunchSettings) launchSettings.getValue();
				launchDescription.setText(getLaunchDescription(launchDescription.getWidth(),settings));
			}
		});
		// Setting the first object triggers the listener above, replacing the placeholder text
		// with a real description.
		launchSettings.setValue(new LaunchSettings());

		JButton b;
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(b = new JButton(new AbstractAction("Launch") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The checks run in order and each returns before saving: a year before 1990, a
				// non-visual test for a subject under 6 at the test date, then an age below
				// MINIMUM_AGE or above 125. A subject aged 5.2 with auditory selected is stopped
				// at the second check.
				if( ((Calendar)testDateModel.getValue()).get(Calendar.YEAR) < 1990 ) {
					JOptionPane.showMessageDialog(null,
							"No T.O.V.A. tests administered before 1990.",
							"Invalid Test Date", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Only visual (1) is allowed for subjects under 6 at the test date.
				if((Short)testTypeModel.getValue() != 1 &&
						subject.getAge((Calendar)testDateModel.getValue()) < 6) {
					JOptionPane.showMessageDialog(NewTestFrame.this,
							NarrowOptionMessage.get(
							"There is no auditory test available for subjects younger than 6 years."),
							"Invalid Test Type", JOptionPane.ERROR_MESSAGE);
					return;
				}

				double age = subject.getAge((Calendar)testDateModel.getValue());
				if(age < SmartCalendarFormat.MINIMUM_AGE || age > 125) {
					JOptionPane.showMessageDialog(NewTestFrame.this,
							NarrowOptionMessage.get(
							"The T.O.V.A. test is not valid for subjects younger than 4 or older than 125. " +
							"Perhaps you should verify the subject's Date of Birth and the Test Date/Time. Also, " +
							"you could have a faulty system clock. "),
							"Invalid Age", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Saved before branching, so the session is stored whichever environment runs;
				// saveSession shows its own error dialog and does not throw.
				saveSession(NewTestFrame.this.test);

				final LaunchSettings settings = (LaunchSettings) launchSettings.getValue();

				switch(settings.getLaunchOption()) {
				// Checks the PTE version for the chosen boot method, restores sleep mode and
				// passes dispose as the callback run by PTESession.
				case PTE:
					PTESession.checkVersion(settings.getBootMethod());

					SleepMode.enable();
					NewTestFrame.this.test.setSessionEnvironment("PTE");
					logger.info("Preparing PTE session");
					PTESession.launch(NewTestFrame.this, settings, NewTestFrame.this.test, new Runnable() {
						@Override
						public void run() {
							dispose();
						}
					}, false);
					break;
				// On XP with sleep enabled the user is warned first; the dialog then closes and a
				// full-screen session opens with the quiet flag and instruction locale.
				case EAV:
					if(Platform.isXP() && SleepMode.isSleepEnabled()) {
						String msg = "Your current power configuration, '" +
								SleepMode.getPowerCfgName() + "', ";
						msg += "is configured to go to sleep / standby / hibernate mode after some interval of ";
						msg += "inactivity. This could cause your system to go to sleep during the T.O.V.A. test, ";
						msg += "causing test data to be lost.\n\n";

						msg += "We recommend you modify your power configuration to not allow this system to go to sleep. ";
						msg += "This requires a user with Admin rights.";

						TOptionPane.showMessageDialog(NewTestFrame.this, msg, "Disable Sleep Mode",
								Dialog.ModalityType.DOCUMENT_MODAL);
					}
					NewTestFrame.this.test.setSessionEnvironment("EAV");
					logger.info("Starting External A/V session");
					dispose();
					new USBDSessionFrame(new FullScreen(), NewTestFrame.this.test,
							settings.isQuiet(), settings.getInstructionsLocale());
					break;
				}
			}
		}));
		// Mnemonics are skipped on Mac; Launch is also the default button, so Enter launches.
		if(!Platform.isMac()) b.setMnemonic(KeyEvent.VK_L);
		getRootPane().setDefaultButton(b);

		buttonPanel.add(b = new JButton(new AbstractAction("Options") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The settings frame edits the shared launchSettings model; pack afterwards lets
				// the dialog fit the changed description.
				new LaunchSettingsFrame(NewTestFrame.this, launchSettings);
				pack();
			}
		}));
		if(!Platform.isMac()) b.setMnemonic(KeyEvent.VK_O);

		buttonPanel.add(b = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				SleepMode.enable();
				dispose();
			}
		}));
		if(!Platform.isMac()) b.setMnemonic(KeyEvent.VK_C);

		JPanel launchPanel = new JPanel(new BorderLayout());
		launchPanel.setBorder(BorderFactory.createTitledBorder("Session launch"));
		launchPanel.add(launchDescription, BorderLayout.CENTER);
		launchPanel.add(buttonPanel, BorderLayout.SOUTH);

		fullFrame.add(sessionInfoPanel);
		fullFrame.add(launchPanel);
		add(fullFrame);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Builds HTML whose body width sets the label's wrap width, red when the settings differ from
	 * defaults. PTE with a flash drive off Mac, no reboot later and the boot menu gives "Plug in
	 * the TOVA flash drive and press '<b>Launch</b>' to immediately restart to the PTE Boot Menu."
	 */
	private static String getLaunchDescription(int width, LaunchSettings settings) {
		StringBuilder bootInfo = new StringBuilder("<html><body style='width:").append(width).append("'>");

		if (settings.isChanged()) {
			bootInfo.append("<font color=\"red\">");
		}

		switch (settings.getLaunchOption()) {
		case PTE:
			if (settings.isBootCD()) {
				bootInfo.append("Insert the boot CD and press");
			} else if (settings.isBootFlashDrive()) {
				if (Platform.isMac()) {
					bootInfo.append("Plug in the TOVA CD or flash drive and press");
				} else {
					bootInfo.append("Plug in the TOVA flash drive and press");
				}
			} else {
				bootInfo.append("Press");
			}
			bootInfo.append(" '<b>Launch</b>' to");
			if(settings.isRebootLater()) {
				bootInfo.append(" prepare your system to restart later");
			} else {
				bootInfo.append(" immediately restart");
			}
			if(settings.isBootMenu()) {
				bootInfo.append(" to the PTE Boot Menu.");
			} else {
				bootInfo.append(" to the Precision Test Environment (PTE).");
			}
			break;
		case EAV:
			bootInfo.append("Press '<b>Launch</b>' to start an EAV session (using external audio/video).");
			break;
		}

		bootInfo.append("</body></html>");
		return bootInfo.toString();
	}

	/**
	 * Ages from 4 up to but not including 5.5 get format 6; all others, including ages under 4,
	 * get 1. For example 5.49 gives 6 and 5.5 gives 1.
	 */
	private static int chooseFormat(SubjectInfo subject) {
		double age = subject.getAge();

		if(age >= 4 && age < 5.5) {
			// short form for ages 4 to 5.5
			return 6;
		} else {
			// standard form otherwise
			return 1;
		}
	}

	/**
	 * Compares the format with the subject's default: the default shows in black, with "(short
	 * form)" only when above 4, which here means 6. Any other shows in red with its number, e.g.
	 * forcing 3 for a subject aged 8 adds "(using test format 3)". The format is written to the
	 * test.
	 */
	private void setTestFormat(int format) {
		String description = "";
		Color c;
		if(format == chooseFormat(test.getSubject())) {
			c = Color.black;
			if(format > 4) {
				description = " (short form)";
			}
		} else {
			c = Color.red;
			description = " (using test format " + format + ")";
		}
		visualButton.setForeground(c);
		auditoryButton.setForeground(c);

		visualButton.setText("Visual T.O.V.A. Test" + description);
		auditoryButton.setText("Auditory T.O.V.A. Test" + description);

		test.setFormat(format);
	}

	/**
	 * Modal list of formats 1 to 12 with the test's current format preselected; OK applies the
	 * selection, Reset applies the age default, Cancel leaves the format unchanged.
	 */
	private class TestFormatDialog extends TDialog {
		private ButtonGroup group;

		public TestFormatDialog() {
			super(NewTestFrame.this, "Force Test Format", true);

			add(NarrowOptionMessage.get(
					"WARNING: Forcing the test format to a non-standard value will disable comparison to the norming " +
					"study, removing all analysis variables from the report (e.g., standard scores). " +
					"THIS FEATURE IS FOR RESEARCH PURPOSES ONLY."), BorderLayout.NORTH);
			Box formats = Box.createVerticalBox();

			group = new ButtonGroup();
			formats.add(formatButton(group, 1, "IIFF / 1-2-3-4"));
			formats.add(formatButton(group, 2, "FFII / 4-3-2-1"));
			formats.add(formatButton(group, 3, "FFFF / 3-4-3-4"));
			formats.add(formatButton(group, 4, "IFIF / 1-3-2-4"));
			formats.add(formatButton(group, 5, "IF / 1-4"));
			formats.add(formatButton(group, 6, "IF / 1-3"));
			formats.add(formatButton(group, 7, "II / 1-2"));
			formats.add(formatButton(group, 8, "FF / 3-4"));
			formats.add(formatButton(group, 9, "I / 1"));
			formats.add(formatButton(group, 10, "I / 2"));
			formats.add(formatButton(group, 11, "F / 3"));
			formats.add(formatButton(group, 12, "F / 4"));

			add(formats, BorderLayout.CENTER);

			JPanel buttons = new JPanel();
			buttons.add(new JButton(new AbstractAction("Reset to Default") {
				@Override
				public void actionPerformed(ActionEvent e) {
					setTestFormat(chooseFormat(test.getSubject()));
					dispose();
				}
			}));
			buttons.add(new JButton(new AbstractAction("OK") {
				@Override
				public void actionPerformed(ActionEvent e) {
					setTestFormat(selectedFormat());
					dispose();
				}
			}));
			JButton b;
			buttons.add(b = new JButton(new DisposeAction(this, "Cancel")));
			getRootPane().setDefaultButton(b);

			setHelpKey("TestFormatDialog");
			buttons.add(getHelpButton());

			add(buttons, BorderLayout.SOUTH);

			pack();
			setLocationRelativeTo(NewTestFrame.this);
			setVisible(true);
		}

		/**
		 * The mnemonic stores the format as '0' plus its number so selectedFormat can recover it:
		 * format 7 stores 55, and 55 minus '0' gives 7.
		 */
		private JRadioButton formatButton(ButtonGroup g, int format, String description) {
			JRadioButton b = new JRadioButton("Test Format " + format + " (" + description + ")",
					format == test.getFormat());
			b.setMnemonic('0' + format);
			g.add(b);
			return b;
		}

		private int selectedFormat() {
			return group.getSelection().getMnemonic() - '0';
		}
	}

	/**
	 * Posts the message dialog to the event dispatch thread, so it can be called from the device
	 * queue.
	 */
	static void showMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(null, message);
			}
		});
	}

	/**
	 * Used only to stamp the log line in saveSession.
	 */
	private static final DateFormat fmtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Takes the highest session number stored for the subject and adds one; with no sessions the
	 * query yields null and the result is 1, and a maximum of 3 gives 4.
	 */
	@Transactional
	private static Integer getNextSessionNumber(SubjectInfo subject) {
		logger.info("Finding the next session number");

		Session session = DB.getCurrentSession();
		Query q = session.createQuery("select max(session) from SessionInfo " +
			"where subjectid = " + subject.getId());
		Integer maxSession = (Integer)q.uniqueResult();
		if(maxSession == null)
			return 1; // this is the subject's first session
		return maxSession + 1;
	}

	/**
	 * saveOrUpdate inserts a new test or updates one already stored; any exception is shown in an
	 * error dialog and not passed on.
	 */
	@Transactional
	private static void saveSession(TestInfo test) {
		try {
			logger.info("Saving new session, timestamp: " + fmtTime.format(test.getDate().getTime()));

			Session session = DB.getCurrentSession();
			session.saveOrUpdate(test);
		} catch (Exception ex) {
			new ErrorDialog(ex);
		}
	}
}
