/*
 * Builds the dialog that sets up a new or resumed test session and launches it. The static newTest
 * entry point first queues a check on the USB device, and only if no stored session is pending and
 * credits remain does it open the dialog, on the Swing event thread. The constructor binds the
 * TestInfo bean's properties to the form through a JGoodies PresentationModel, so edits go
 * straight into the bean. It also keeps a LaunchSettings value whose changes redraw the launch
 * description. Launch validates the date, test type and age, saves the test through Hibernate, and
 * then hands off to either the external audio/video session or the PTE launcher.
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
import com.beldevia.ui.binding.MapValueAdapter;
import com.beldevia.ui.binding.SmartCalendarFormat;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;
import com.beldevia.util.DownloadUpdate;
import com.beldevia.util.PTESession;
import com.beldevia.util.Platform;
import com.beldevia.util.SleepMode;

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
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

@SuppressWarnings("serial")
public class NewTestFrame extends TDialog {

	private static final Logger logger = Logger.getLogger(NewTestFrame.class);

	/**
	 * Shared by the date label and the editable date field, so both render the test date the same
	 * way.
	 */
	private static final Format dateFormat = SmartCalendarFormat.getDateTimeInstance(SmartCalendarFormat.TEST_DATE_RANGE);

	/**
	 * The second argument turns on identity checking, so replacing the settings with a new
	 * instance always fires a change, even if it equals the old one.
	 */
	private final ValueModel launchSettings = new ValueHolder(null, true);
	
	/**
	 * Shows a wait dialog and queues checkUSBD with the handler below on the USBD device queue;
	 * the dialog itself opens only from checkUSBD, once the device has answered.
	 */
	public static void newTest(final SubjectInfo subject, final TestInfo testIn)
	{
		final TDialog waitDialog = new TDialog(null);
		final JLabel l = new JLabel("Verifying T.O.V.A. hardware...");
		l.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		waitDialog.add(l, BorderLayout.CENTER);
		
		final USBDCommand checkUSBD = new USBDCommand() {

			@Override
			public void run(USBD device) throws USBDException, IOException {

				// ensure nothing stored in the firmware
				if (RetrieveSession.warnUserOfSession.run(device) != null)
				{
					waitDialog.setVisible(false);	// doesn't launch the new test frame
					return;
				}
				
				// Both device queries run here, off the Swing thread, and their results are
				// captured as locals for the Runnable posted below.
				final Integer credits = USBDCommands.credit.run(device);
				final boolean auditoryAvailable = Arrays.asList(USBDCommands.sessionTypes.run(device)).contains("tova-auditory");
				// Building the dialog has to happen on the Swing event thread, so the result is
				// posted there. A credit count of 0 or less closes the wait dialog without opening
				// anything.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						waitDialog.setVisible(false);	// ok, close dialog
	
						if (credits > 0)
							new NewTestFrame(subject, testIn, auditoryAvailable);
					}});
			}};
		
		USBD.ExceptionHandler handler = new USBD.ExceptionHandler() {
			@Override
			public void lostConnection(Exception cause) {

				waitDialog.setVisible(false);

				// Only a missing device offers a retry. OK shows the wait dialog again and
				// re-queues checkUSBD with this same handler, so the user can retry any number of
				// times; any other failure goes to an ErrorDialog.
				if (cause instanceof USBDDeviceMissingException)
				{
				    int reply = JOptionPane.showConfirmDialog(null, "No T.O.V.A. 8 hardware was found. Plug in your T.O.V.A. hardware and try again.", "T.O.V.A. Hardware Missing", JOptionPane.OK_CANCEL_OPTION);
				    if (reply == JOptionPane.OK_OPTION) {
				    	waitDialog.setVisible(true);
				    	USBD.queue(this, checkUSBD);
				    }
				}
				else
					new ErrorDialog(cause, "Can't communicate with the T.O.V.A. USB device!");
			}};

		waitDialog.pack();
		waitDialog.setLocationRelativeTo(null);
		waitDialog.setVisible(true);
		USBD.queue(handler, checkUSBD);
	}

	private final TestInfo test;

	private JRadioButton visualButton;

	private JRadioButton auditoryButton;

    public NewTestFrame(final SubjectInfo subject, TestInfo testIn, boolean auditoryAvailable)
    {
    	super(SubjectsFrame.getMainWindow(), "New Test Session", false);
    	// Sleep is switched back on by Cancel and by the PTE launch path; the EAV path leaves it
    	// as is.
    	SleepMode.disable();
    	
    	final Box fullFrame = Box.createVerticalBox();
    	
    	test = testIn;
    	
		// show the subject's information
		final SubjectInformationPanel subjectInfoPanel = new SubjectInformationPanel(subject, true);
		subjectInfoPanel.setBorder(BorderFactory.createTitledBorder("Subject information"));
		fullFrame.add(subjectInfoPanel);
    	    	
    	// A test that already has a subject is being reopened, so its subject, test type and
    	// session number are kept. Version, date and format are overwritten in both cases.
    	boolean existing = test.getSubject() != null;
    	// fill in the subject and defaults for a new session
    	if (!existing)
    	{
    		test.setSubject(subject);
    		test.setVisual(true);
    	}
    	
    	test.setVersion(DownloadUpdate.getInstalledVersion());
    	test.setDate(Calendar.getInstance());
    	test.setFormat(chooseFormat(subject));
    	
		PresentationModel testModel = new PresentationModel(test);
		
		ValueModel testTypeModel = testModel.getModel("testType");
		
		final JPanel sessionTypes = new JPanel(new BorderLayout());
    	sessionTypes.setBorder(BorderFactory.createTitledBorder("Session type"));
		Box box = Box.createVerticalBox();
		// Both buttons write into the same testType property, as short 1 for visual and short 0
		// for auditory; Launch later compares against the Short 1.
		visualButton = BasicComponentFactory.createRadioButton(testTypeModel, (short) 1, "Visual T.O.V.A. Test");
		auditoryButton = BasicComponentFactory.createRadioButton(testTypeModel, (short) 0, "Auditory T.O.V.A. Test                                     ");
		box.add(visualButton);
		// The auditory choice is shown only when the device listed the auditory session type in
		// newTest.
		if (auditoryAvailable)
			box.add(auditoryButton);
		
		sessionTypes.add(box, BorderLayout.WEST);
		// Runs after both buttons exist, because setTestFormat recolours and relabels them; this
		// replaces the labels given above.
		setTestFormat(test.getFormat());
		
		box = Box.createVerticalBox();

		box.add(new JButton(new AbstractAction("Advanced...") {

			@Override
			public void actionPerformed(ActionEvent e) {
				new TestFormatDialog();
			}}));

		sessionTypes.add(box, BorderLayout.EAST);
		fullFrame.add(sessionTypes);
    	
    	// add the session specific info
    	Box sessionInfoPanel = Box.createVerticalBox();
		sessionInfoPanel.setBorder(BorderFactory.createTitledBorder("Session information"));
		
    	final LabelledPanel sessionFieldsPanel = new LabelledPanel();

    	ValueModel sessionNumberModel = testModel.getModel("session");
    	// Only a new session gets a number computed from the database; a reopened one keeps its
    	// stored number.
    	if (!existing)
    		sessionNumberModel.setValue(getNextSessionNumber(subject));
        Set<String> hiddenFields = Prefs.getPrefs().getReadOnlySessionFields();		// hide read-only session fields
        
        if (!hiddenFields.contains("Session number"))
        	sessionFieldsPanel.add("Session number:", BasicComponentFactory.createIntegerField(sessionNumberModel, 0));
        
        String testDateLabelText = "Test Date:";
    	final ValueModel bvm = testModel.getModel("date");
        // With automatic test time the date is shown read-only and is refreshed by the timer
        // below. Otherwise it is editable, and the subject's age follows the edited date.
        if (AdminPrefs.getPrefs().getAutoTestTime())
        	sessionFieldsPanel.add(testDateLabelText, BasicComponentFactory.createLabel(bvm, dateFormat));
        else
        {
        	sessionFieldsPanel.add(testDateLabelText, BasicComponentFactory.createFormattedTextField(bvm, dateFormat));

        	// when the test date changes, update the age in the subject info panel
            bvm.addValueChangeListener(new PropertyChangeListener() {{ propertyChange(null); }	// run on creation to set initial value
				public void propertyChange(PropertyChangeEvent e) {subjectInfoPanel.updateAge((Calendar) bvm.getValue());}});
        }
        
        // with automatic test time, keep the test date current, updating it once a minute until closed
        final Timer clock = new Timer(60000, new ActionListener(){public void actionPerformed(ActionEvent e) {bvm.setValue(Calendar.getInstance());}});
        // The timer exists in both modes but runs only with automatic test time; the windowClosed
        // listener stops it, so it no longer writes into the disposed dialog's model.
        if (AdminPrefs.getPrefs().getAutoTestTime()) clock.start();
        addWindowListener(new WindowAdapter() {public void windowClosed(WindowEvent e) {clock.stop();}});

        
        sessionFieldsPanel.add("", Box.createVerticalStrut(5));
        
        // create and add the tester Text
        JTextField testerText = BasicComponentFactory.createTextField(testModel.getModel("tester"));
        MaxLength.limit(testerText);
        Dimension dim = testerText.getPreferredSize();
        dim.width += 200;
        testerText.setPreferredSize(dim);
        sessionFieldsPanel.add("Tester:", testerText);
        
        sessionFieldsPanel.add("", Box.createVerticalStrut(10));
        
        // create and add the comments Text area 
        JTextArea commentsArea = BasicComponentFactory.createTextArea(testModel.getModel("comments"));
        MaxLength.limit(commentsArea, 1024);
        commentsArea.setRows(8);
        commentsArea.setLineWrap(true);
        commentsArea.setWrapStyleWord(true);
        commentsArea.setFont(testerText.getFont());
        {
	        // The medications are rewrapped in an observable ArrayListModel and set back on the
	        // test, so the list that MedicationPanel edits is the one that gets saved.
	        ArrayListModel medications = new ArrayListModel(test.getMedications());
	        test.setMedications(medications);        
	        MedicationPanel medicationPanel = new MedicationPanel(this, medications);
	        sessionFieldsPanel.add("Treatments:", medicationPanel);
        }
        sessionFieldsPanel.add("", Box.createVerticalStrut(5));
        
        {
            JScrollPane scrollPane = new JScrollPane(commentsArea);
            sessionFieldsPanel.add("Comments:", scrollPane);
        }

        

        // add the custom session fields
        {
			final ValueModel customSessionFieldsModel = testModel.getModel("customFields");
	        // A read-only custom field is skipped, but its spacer strut has already been added, so
	        // hidden fields still leave vertical space.
	        for (FieldDef customField : CustomFields.getFields().getSessionFields())
	        {
				sessionFieldsPanel.add("", Box.createVerticalStrut(10));
				if (hiddenFields.contains(customField.getName()))
					continue;
				
	        	// Binds the text field to this field's entry inside the test's customFields
	        	// property, rather than to a bean property of its own.
	        	final ValueModel model = new MapValueAdapter(customSessionFieldsModel, customField);
	        	sessionFieldsPanel.add(customField+":", MaxLength.limit(BasicComponentFactory.createTextField(model, false)));
	        }
        }

        sessionInfoPanel.add(sessionFieldsPanel);
        
        final JLabel launchDescription = new JLabel("Default launch options", SwingConstants.CENTER);
        
        // This listener fires when the whole LaunchSettings instance is replaced. A fixed width of
        // 400 is used because the label has not been laid out yet at that point.
        launchSettings.addValueChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				LaunchSettings settings = (LaunchSettings) launchSettings.getValue();
				launchDescription.setText(getLaunchDescription(400, settings));
			}});
        
        PresentationModel launchPM = new PresentationModel(launchSettings);
        // This listener fires when a property changes inside the current settings bean, once the
        // label has a real width to wrap to.
        launchPM.addBeanPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				LaunchSettings settings = (LaunchSettings) launchSettings.getValue();
				launchDescription.setText(getLaunchDescription(launchDescription.getWidth(), settings));
			}});
        
        // Setting the first value triggers the listener above, so the description text is filled
        // in before pack().
        launchSettings.setValue(new LaunchSettings());
        
        JPanel buttonPanel = new JPanel(); 
        JButton b;
        buttonPanel.add(b = new JButton(new AbstractAction("Launch") {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// validate the test date, test type and subject age before launching
				int year = ((Calendar) bvm.getValue()).get(Calendar.YEAR);
				// A year before 1990 is rejected before anything is saved.
				if (year < 1990) {
					JOptionPane.showMessageDialog(null, "No T.O.V.A. tests administered before 1990.", "Invalid Test Date", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Type 1 is visual (see the radio buttons). Auditory needs age 6 at the test date.
				if ((Short) testTypeModel.getValue() != 1)		// auditory test
					if (subject.getAge((Calendar) bvm.getValue()) < 6) {
						JOptionPane.showMessageDialog(NewTestFrame.this, NarrowOptionMessage.get("There is no auditory test available for subjects younger than 6 years."), "Invalid Test Type", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
				// Checked for both test types. For example, an age of 3.9 is refused here even for
				// a visual test, and 5 is refused earlier for auditory only.
				double age = subject.getAge((Calendar) bvm.getValue());
				if (age < 4 || age > 125)
				{
					JOptionPane.showMessageDialog(NewTestFrame.this, NarrowOptionMessage.get("The T.O.V.A. test is not valid for subjects younger than 4 or older than 125. Perhaps you should verify the subject's Date of Birth and the Test Date/Time. Also, you could have a faulty system clock. "), "Invalid Age", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// Saving happens before the launch branch. A save error is shown by saveSession
				// itself and is not rethrown, so the switch below still runs.
				saveSession(test);	// save the session info
				
				LaunchSettings settings = (LaunchSettings) launchSettings.getValue();
				switch (settings.getLaunchOption())
				{
				case EAV:
					// warn user about sleep mode
					if (Platform.isXP() && SleepMode.isSleepEnabled())
					{
						String msg = "Your current power configuration, '"+SleepMode.getPowerCfgName()+"', ";
						msg += "is configured to go to sleep / standby / hibernate mode after some interval of ";
						msg += "inactivity. This could cause your system to go to sleep during the T.O.V.A. test, ";
						msg += "causing test data to be lost.\n\n";
						msg += "We recommend you modify your power configuration to not allow this system to go to sleep. ";
						msg += "This requires a user with Admin rights.";
						TOptionPane.showMessageDialog(NewTestFrame.this, msg, "Disable Sleep Mode", Dialog.ModalityType.DOCUMENT_MODAL);
					}

					
					test.setSessionEnvironment("EAV");
					logger.info("Starting External A/V session");
					// The dialog is disposed before the session frame opens. The PTE path instead
					// passes dispose as a callback, leaving PTESession.launch to decide when to
					// close the dialog.
					dispose();	// close the new test dialog
					// start the new session
					new USBDSessionFrame(new FullScreen(), test, settings.isQuiet());
					break;
				case PTE:
					SleepMode.enable();
					test.setSessionEnvironment("PTE");
					logger.info("Preparing PTE session");
					PTESession.launch(NewTestFrame.this, settings, test, new Runnable(){public void run() {dispose();}}, false);
					break;
				default:
				}
			}}));
        
        if (!Platform.isMac()) b.setMnemonic(KeyEvent.VK_L);
        // Pressing Enter anywhere in the dialog triggers Launch.
        getRootPane().setDefaultButton(b);
        
        buttonPanel.add(b = new JButton(new AbstractAction("Options") {

			@Override
			public void actionPerformed(ActionEvent e) {
				new LaunchSettingsFrame(launchSettings);
				// Re-packs the dialog so it fits a description that may have grown after the
				// options were edited.
				pack();
			}}));
        if (!Platform.isMac()) b.setMnemonic(KeyEvent.VK_O);
        
        buttonPanel.add(b = new JButton(new AbstractAction("Cancel") {

			public void actionPerformed(ActionEvent arg0)
			{
				SleepMode.enable();
				dispose();
			}}));
        if (!Platform.isMac()) b.setMnemonic(KeyEvent.VK_C);
        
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
	 * Builds HTML for a JLabel. The body width makes the text wrap at the given pixel width, and
	 * changed settings are shown in red. For PTE the sentence is assembled from the boot media,
	 * the choice between restarting now or later, and extra Mac instructions; an option matched by
	 * no case yields just the empty wrapper.
	 */
	private static String getLaunchDescription(int width, LaunchSettings settings) {

		StringBuilder bootInfo = new StringBuilder("<html><body style='width:").append(width).append("'>");
		
		if (settings.isChanged())
			bootInfo.append("<font color=\"red\">");
		
		switch (settings.getLaunchOption())
		{
		case PTE:
			if (settings.isBootCD())
				bootInfo.append("Insert the boot CD and press");
			else if (settings.isBootFlashDrive())
				bootInfo.append("Plug in the TOVA flash drive and press");
			else
				bootInfo.append("Press");
			bootInfo.append(" '<b>Launch</b>' to");
			if (settings.isRebootLater())
				bootInfo.append(" prepare your system to restart later");
			else
				bootInfo.append(" immediately restart");
			bootInfo.append(" to the Precision Test Environment.");
			if (Platform.isMac())
			{
				if (settings.isBootFlashDrive())
					bootInfo.append(" Enter your administrative password when prompted to boot from the TOVA media.");
				else
					bootInfo.append(" Hold down the 'C' key when restarting to boot the PTE from the CD.");
			}
			break;
		case EAV:
			bootInfo.append("Press '<b>Launch</b>' to start a session using external audio/video.");
			break;
		}
		bootInfo.append("</body></html>");
		return bootInfo.toString();
	}

    /**
     * The default format comes from the subject's current age, not from the test date. For
     * example, age 5.0 gives format 6, while ages 5.5 and 3 both give format 1.
     */
    private static int chooseFormat(SubjectInfo subject)
	{
		double age = subject.getAge();

    	if (age >= 4 && age < 5.5)
    		return 6;
    	else
    		return 1;
	}

	/**
	 * Marks any format other than the age default in red with its number, for example " (using
	 * test format 3)". The default is shown in black, and gets " (short form)" only when it is
	 * above 4, as format 6 is. The chosen format is then stored on the test.
	 */
	private void setTestFormat(int i) {
		String description = "";
		
		Color c;
		if (i == chooseFormat(test.getSubject())) {
			 c = Color.black;
			 if (i > 4) description = " (short form)"; 
		}
		else {
			 c = Color.red;
			 description = " (using test format "+i+")";
		}
		visualButton.setForeground(c);
		auditoryButton.setForeground(c);
		
		visualButton.setText("Visual T.O.V.A. Test"+description);
		auditoryButton.setText("Auditory T.O.V.A. Test"+description);
		
		test.setFormat(i);
	}

	/**
	 * Posts the message onto the Swing event thread, so it can be called from the device thread.
	 */
	static void showMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, message);
			}});
	}

	@Transactional
	private static Integer getNextSessionNumber(SubjectInfo subject) {

		logger.info("Finding the next session number");
        Session session = DB.getCurrentSession();
		Query q = session.createQuery("select max(session) from SessionInfo where subjectid = "+subject.getId());
		Integer maxSession = (Integer) q.uniqueResult();
		
		int sessionNumber;
		if (maxSession == null)
			sessionNumber = 1;
		else
			sessionNumber = maxSession + 1;
		
		return sessionNumber;
	}

	@Transactional
	private static void saveSession(TestInfo test) {

		try
		{
			logger.info("Saving new session, timestamp: "+fmtTime.format(test.getDate().getTime()));
	        Session session = DB.getCurrentSession();
			session.saveOrUpdate(test);
		}
		catch (Exception ex) {
			new ErrorDialog(ex);
		}
	}

	/**
	 * Millisecond precision in the save log tells apart sessions saved within the same second.
	 */
	private static final DateFormat fmtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Modal, so setTestFormat has already run, or the dialog was cancelled, by the time the
     * Advanced button's action returns.
     */
    private class TestFormatDialog extends TDialog {
    	private ButtonGroup group;
		public TestFormatDialog()
    	{
    		super(NewTestFrame.this, "Force Test Format", true);
    		
    		add(NarrowOptionMessage.get("WARNING: forcing the test format to a non-standard value will disable comparison to the norming study, removing all analysis variables from the report (e.g., standard scores). THIS FEATURE IS FOR RESEARCH PURPOSES ONLY."), BorderLayout.NORTH);
    		
    		Box formats = Box.createVerticalBox();
    		// The buttons are grouped so only one format can be selected. The one matching the
    		// test's current format starts out selected.
    		group = new ButtonGroup();
    		formats.add(formatButton(group, 1, "IIFF / 1-2-3-4"));
    		formats.add(formatButton(group, 2, "FFII / 4-3-2-1"));
    		formats.add(formatButton(group, 3, "FFFF / 3-4-3-4"));
    		formats.add(formatButton(group, 4, "IFIF / 1-3-2-4"));
    		formats.add(formatButton(group, 5, "IF / 1-4"));
    		formats.add(formatButton(group, 6, "IF / 1-3"));
    		formats.add(formatButton(group, 7, "II / 1-2"));
    		formats.add(formatButton(group, 8, "FF / 3-4"));
    		
    		add(formats, BorderLayout.CENTER);
    		
    		JPanel buttons = new JPanel();
    		buttons.add(new JButton(new AbstractAction("Reset to Default") {

				public void actionPerformed(ActionEvent e) {
					// Restores the format computed from the subject's age, which turns the labels
					// black again.
					setTestFormat(chooseFormat(test.getSubject()));
					dispose();
				}}));

    		buttons.add(new JButton(new AbstractAction("OK") {

				public void actionPerformed(ActionEvent e) {

					setTestFormat(selectedFormat());
					dispose();
				}}));

    		buttons.add(new JButton(new DisposeAction(this, "Cancel")));
    		buttons.add(getHelpButton());
    		add(buttons, BorderLayout.SOUTH);
    		
    		pack();
    		setLocationRelativeTo(NewTestFrame.this);
    		setVisible(true);
    	}

		private JRadioButton formatButton(ButtonGroup g, int format, String description) {
			JRadioButton b = new JRadioButton("Test Format "+format+" ("+description+")", format == test.getFormat());
			// For example, format 3 gets mnemonic '0'+3 = 51, and selectedFormat subtracts '0'
			// again to get 3. This keeps the format number on the button without a separate
			// lookup.
			b.setMnemonic('0'+format);	// the mnemonic also carries the format number, see selectedFormat()
			g.add(b);
			return b;
		}

		private int selectedFormat()
		{
			// Returns the format whose button is selected in the group.
			return group.getSelection().getMnemonic() - '0';
		}
    }
}
