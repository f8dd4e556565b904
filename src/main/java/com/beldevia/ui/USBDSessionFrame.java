/*
 * Builds a modeless dialog that leads an operator through an external A/V session on a USB test
 * device: display calibration (visual tests only), instructions, a practice test and the full
 * test, one button row per step. Each row pairs an action button with a hidden indicator that is
 * revealed with a tick or warning icon once its step ends. Device work is queued as USBDCommand
 * objects on one USBDThread, and every Swing change made from that thread is posted back with
 * invokeLater or invokeAndWait. RunTestCommand configures the device, starts a test, polls its
 * progress once a second and handles pauses and errors through doAbortTest, then hands off to
 * showPracticeResults or showTestResults. The fields stepSucceeded, isAbortedTest and
 * interruptions carry state between the device thread, those handlers and the event thread, and
 * disposing the frame also disposes its parent window.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.usbd.CheckForSession;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDBadCommandException;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDErrorException;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDProgress;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.usbd.USBDThread;
import com.beldevia.usbd.USBDUnexpectedResponseException;
import com.beldevia.util.MonitorCalibration;
import com.beldevia.util.RunnableWithAttachment;
import com.beldevia.util.SleepMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Fields here are read and written both by event-thread listeners and by commands running on
 * usbdThread, so any new shared state should be handed across threads the same way the existing
 * code does.
 */
public class USBDSessionFrame extends TDialog {

    // instance variables

    private static final Logger logger = Logger.getLogger(USBDSessionFrame.class);
    /**
     * Its isVisual flag picks calibration or no calibration, scaling factors or audio volume, and
     * which instructions play; its date is stamped just before the full test is queued.
     */
    private final TestInfo test;

    /**
     * Shown on indicator buttons when a step finished cleanly; instructionsDone compares the
     * stored icon against this instance with equals to pick its message.
     */
    private final static Icon tick =
        new ImageIcon(USBDSessionFrame.class.getResource("Green Checkmark 16 n p.png"));

    /**
     * Shown on indicator buttons in place of tick when a step ended with a problem or was cut
     * short.
     */
    private final static Icon warning =
        new ImageIcon(USBDSessionFrame.class.getResource("Alert or Warning 2 16 n p.png"));

    /**
     * Set by RunTestCommand on the device thread once more than three events have been measured,
     * and cleared by failed result fetches, restarts and device resets; the event thread reads it
     * later to decide whether to reveal the practice indicator.
     */
    private boolean stepSucceeded;

    // set when the user aborts the test; passed along when retrieving the session

    private boolean isAbortedTest = false;

	/**
	 * Counts pauses within one started test: reset at each start attempt and on restart,
	 * incremented in doAbortTest and shown to the user there.
	 */
	private int interruptions;

    /**
     * All device commands from this frame run in queue order on this thread; if the connection is
     * lost the frame disposes itself before showing the error.
     */
    private final USBDThread usbdThread;

    /**
     * Progress dialog driven by RunTestCommand and handed to RetrieveSession; the constructor's
     * local JPanel p hides this field inside the constructor body.
     */
    private final USBDProgress p = new USBDProgress(this);


    /**
     * Both stay null for auditory tests, so every use outside the visual branch must tolerate
     * null.
     */
    private final JButton calibration, calibrationDone;
    private final JButton testInstructions, instructionsDone;
    private final JButton practiceTest, practiceDone;
    private final JButton beldeVia;
    /**
     * Has no action; it only fills the indicator slot of the last row so every row has the same
     * shape.
     */
    private final JButton testDone = new JButton();

    /**
     * Cached so listeners and device-thread runnables can move the default button without reaching
     * back through the dialog.
     */
    private final JRootPane rootPane;

    /**
     * Stays null until the instructions have been played once, then holds tick (played through) or
     * warning (canceled).
     */
    private Icon instructionResult = null;

    /**
     * Kept in a field so the listener can remove itself when the window closes.
     */
    private final WindowAdapter wa;

    // constructors

    public USBDSessionFrame(Window parent,
                            final TestInfo test,
                            boolean noInstructionAudio,
                            final Locale instructionsLocale ) {

        // Modeless, so the calibration, instruction and results dialogs opened from here do not
        // block on this window.
        super(parent, "External A/V (EAV) Session", ModalityType.MODELESS);
        this.rootPane = getRootPane();
        this.test = test;

        // Dispose runs first so the device thread is stopped before the error dialog appears.
        usbdThread = new USBDThread(new USBD.ExceptionHandler() {
                public void lostConnection(Exception cause) {
                    dispose();
                    new ErrorDialog(cause);
                }
            });

        JPanel content = new JPanel(new BorderLayout());
        Box top = Box.createVerticalBox();

        // This local p hides the progress field p for the rest of the constructor.
        JPanel p = new JPanel();
        p.add(new JLabel(new ImageIcon(SubjectsFrame.class.getResource("tova_desktop_logo.png"))));
        top.add(p);

        p = new JPanel();
        top.add(p);

        SubjectInformationPanel s;
        // Subject details panel, with one extra row naming the test type.
        p.add(s = new SubjectInformationPanel(test.getSubject(), false));
        s.add("Test type:", new JLabel(test.isVisual() ? "Visual" : "Auditory"));

        content.add(top, BorderLayout.NORTH);

        //
        // Enable or disable the instructions audio.
        //

        MultimediaInstructions.enableAudio(!noInstructionAudio);

        // Create our actions and their buttons.

        beldeVia = new JButton(new AbstractAction("T.O.V.A. test") {
            // Queued rather than run directly so the unretrieved-session check talks to the device
            // on its own thread; a pending session stops the test before any instructions play.
            public void actionPerformed(ActionEvent e) {
                usbdThread.queue(new USBDCommand() {
                        public void run( USBD device )
                            throws USBDException, IOException
                        {
	                        // check if there are unretrieved results
                            if (RetrieveSession.warnUserOfSession.run(device) != null) return;

	                        // The date is set here, at launch time, rather than when the test
	                        // actually starts on the device.
	                        test.setDate(Calendar.getInstance());
	                        // afterPractice plays its media and then queues doTest through
	                        // runnableUSBDCommand, which ignores whether the media were canceled.
	                        MultimediaInstructions.afterPractice
	                            ( runnableUSBDCommand(doTest),
	                              test.isVisual(),
	                              instructionsLocale,
	                              usbdThread );
                        }
                    });
            }
        });
        beldeVia.setMnemonic(KeyEvent.VK_T);

        // Clicking the practice indicator fetches the practice summary from the device again and
        // reopens the results dialog.
        practiceDone = new JButton(new AbstractAction("", tick) {
                public void actionPerformed(ActionEvent e) {
                    usbdThread.queue(showPracticeResults);
                }
            });

        practiceTest = new JButton(new AbstractAction("Practice test") {
                public void actionPerformed(ActionEvent e) {
                    // Instructions play first; doPracticeTest is queued afterwards even if they
                    // were canceled.
                    MultimediaInstructions.beforePractice
                        ( runnableUSBDCommand(doPracticeTest),
                          test.isVisual(),
                          instructionsLocale,
                          usbdThread );
                }
            });
        practiceTest.setMnemonic(KeyEvent.VK_P);

        testInstructions = new JButton(new AbstractAction("Test instructions") {
                public void actionPerformed(ActionEvent e) {
                    // The completion callback records tick or warning, reveals the indicator and
                    // makes Practice test the Enter-key default.
                    MultimediaInstructions.introduction
                        ( new RunnableWithAttachment() {
                                public void run(boolean canceled) {
                                    instructionResult =
                                        canceled ? warning : tick;
                                    instructionsDone.setIcon(instructionResult);
                                    instructionsDone.setVisible(true);
                                    rootPane.setDefaultButton(practiceTest);
                                }
                            },
                          test.isVisual(),
                          instructionsLocale,
                          usbdThread );
                }

            });
        testInstructions.setMnemonic(KeyEvent.VK_I);

        //
        // Create completion indicators and calibration widgets, if needed
        //

        instructionsDone = new JButton(new AbstractAction("", tick) {
				@Override
                public void actionPerformed(ActionEvent e) {
					// Before any instructions have run the indicator is hidden, but this guard
					// also keeps a stray click from showing a message.
					if (instructionResult == null)
						return;

					String msg;
					// Relies on instructionResult holding one of the two static icon instances, so
					// equals matches exactly the tick case.
					if (instructionResult.equals(tick)) {
						msg = "The test instructions were fully reviewed.";
					} else {
						msg = "The test instructions were only partially reviewed. We strongly recommend you fully "
								+ "review the test instructions before administering the T.O.V.A. test.";
					}
					TOptionPane.showMessageDialog(msg, "Test Instructions");
                }
            });

        if (test.isVisual()) {
            // Loads the stored calibration before any widget exists, so
            // updateFrameForCalibrationResults below sees it when enabling buttons.
            calibrate.loadCalibration("EAV");

            calibrationDone = new JButton(new AbstractAction("", tick) {
                public void actionPerformed(ActionEvent e) {
                    // A null cancel action means the results dialog is opened for viewing only,
                    // with nothing to undo.
                    showCalibration(null);
                }
            });

            calibration = new JButton(new AbstractAction("Calibrate display") {
                public void actionPerformed(ActionEvent e) {
                    calibrateDisplay();
                }
            });
            calibration.setMnemonic(KeyEvent.VK_D);
        } else {
            // Auditory tests have no calibration row; both buttons stay null.
            calibrationDone = calibration = null;
        }

        //
        // Lay out the buttons
        //

        List<ButtonRow> rows =
            new ArrayList<ButtonRow>();
        // Rows are stacked top to bottom in this order: calibration, instructions, practice, test.
        if (calibration != null)
            rows.add(new ButtonRow(calibration, calibrationDone));
        if (testInstructions != null)
            rows.add(new ButtonRow(testInstructions, instructionsDone));
        rows.add(new ButtonRow(practiceTest, practiceDone));
        rows.add(new ButtonRow(beldeVia, testDone));

        // layoutButtons hides every indicator, so it has to run before
        // updateFrameForCalibrationResults, which may reveal calibrationDone again.
        content.add(layoutButtons(rows), BorderLayout.CENTER);

		// For visual tests this enables or disables the step buttons and picks the default button;
		// for auditory tests it returns at once.
		updateFrameForCalibrationResults();

		// Create the Cancel and Help buttons

        JPanel bottom = new JPanel();

        JButton b;
        // DisposeAction closes this frame, which runs the dispose override below and then closes
        // the parent through the window listener.
        bottom.add(b = new JButton(new DisposeAction(this, "Cancel")));
        b.setMnemonic(KeyEvent.VK_C);
        bottom.add(getHelpButton());

        // Add it to the window
        content.add(bottom, BorderLayout.SOUTH);
		add(content, BorderLayout.CENTER);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Visual tests get their default button from updateFrameForCalibrationResults; auditory
        // tests start on the first row, the instructions button.
        if (!test.isVisual())
            rootPane.setDefaultButton(rows.get(0).b);

        // pack must follow the SpringLayout setup so the preferred size reflects the computed
        // widths.
        pack();
        setLocationRelativeTo(null);

        // First queued command: with no session credit left, or with unretrieved results on the
        // device, the frame closes itself on the event thread.
        usbdThread.queue(new USBDCommand() {

                // check for credit and verify no previous session exists
                public void run(USBD device)
                    throws USBDException, IOException
                {
                    // check if there is session credit
                    if (USBDCommands.credit.run(device) <= 0
                            // check if there are unretrieved results
                        || RetrieveSession.warnUserOfSession.run(device) != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run() { dispose(); }
                            });
                    }
                }
            });

        // Closing this frame, by any route, also disposes the parent window; removing the listener
        // first stops it from firing twice.
        addWindowListener(wa = new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    removeWindowListener(wa);
                    parent.dispose();
                }
            });

        // Shown last, after the startup check is queued, through the override below that also
        // raises the window.
        setVisible(true);
    }

    // Bring the window to the front whenever it is shown.
    public void setVisible(boolean visible) {
        // toFront follows only a show, so hiding never reorders windows.
        super.setVisible(visible);
        if (visible)
            toFront();
    }

    /**
     * One step row: the action button b, which can become the default button, and its completion
     * indicator done.
     */
    private static class ButtonRow {
        public final JButton b;
        public final JComponent done;
        public ButtonRow(JButton b, JComponent done) {
            this.b = b;
            this.done = done;
        }
    }

    private Component layoutButtons(final List<ButtonRow> rows)
    {
        
        // Every row is sized alike: the widest button, the widest indicator and the tallest of
        // either. Example: buttons up to 120 px wide and indicators 24 px give width = 120 + 2*24
        // = 168, x1 = 84 - 60 = 24, so each button spans 24..144 and its indicator 144..168; the
        // 24 px left margin mirrors the indicator and keeps the button centered.
        SpringLayout layout = new SpringLayout();
        final JPanel buttons = new JPanel(layout);

        //
        // Size all rows alike: the widest button, the widest indicator and
        // the tallest of either.
        //

        Spring height, width2, width1;
        height = width2 = width1 = Spring.constant(0);

        for (ButtonRow row : rows) {
            buttons.add(row.b);
            buttons.add(row.done);
            // Indicators start hidden but keep their constrained space, so revealing one later
            // does not shift the buttons.
            row.done.setVisible(false);
            width1 = Spring.max(width1, Spring.width(row.b));
            width2 = Spring.max(width2, Spring.width(row.done));
            height = Spring.max(height,
                                Spring.max(Spring.height(row.b), 
                                           Spring.height(row.done)));
        }

        // The extra spring has minimum and preference zero and no upper limit, so the panel can
        // grow wider than needed while x1 keeps the buttons centered.
        final Spring width = Spring.sum(Spring.sum(width1, Spring.scale(width2, 2.0f)), Spring.constant(0, 0, Integer.MAX_VALUE));
        final Spring x1 = Spring.sum(
                                     Spring.scale(width, 0.5f),
                                     Spring.scale(width1, -0.5f));

        // Position the buttons from the top down
        JComponent above = null;
        // Each button sits directly under the previous one with no gap, and its right and bottom
        // edges are set from its left and top edges, so every row gets exactly width1 by height.
        for (ButtonRow row : rows) {
            if (above != null) 
                layout.putConstraint(SpringLayout.NORTH, row.b,
                                     0, SpringLayout.SOUTH, above);
            
            layout.putConstraint(SpringLayout.WEST, row.b,
                                 x1, SpringLayout.WEST, buttons);
            layout.putConstraint(SpringLayout.EAST, row.b,
                                 width1, SpringLayout.WEST, row.b);
            layout.putConstraint(SpringLayout.SOUTH, row.b,
                                 height, SpringLayout.NORTH, row.b);
            
            // The indicator shares the button's top edge and starts where the button ends, sized
            // width2 by height.
            layout.putConstraint(SpringLayout.NORTH, row.done,
                                 0, SpringLayout.NORTH, row.b);
            layout.putConstraint(SpringLayout.WEST, row.done,
                                 0, SpringLayout.EAST, row.b);
            layout.putConstraint(SpringLayout.EAST, row.done,
                                 width2, SpringLayout.WEST, row.done);
            layout.putConstraint(SpringLayout.SOUTH, row.done,
                                 height, SpringLayout.NORTH, row.done);
            // After the loop above holds the last button, which the panel's bottom edge is tied to
            // below; rows.get(0) assumes at least one row, and the constructor always passes three
            // or four.
            above = row.b;
        }

        // Pin the first button to the top of the panel
        layout.putConstraint(SpringLayout.NORTH, rows.get(0).b,
                             0, SpringLayout.NORTH, buttons);
        // Pull the safety strut up to take up the remaining space
        layout.putConstraint(SpringLayout.SOUTH, buttons,
                             Spring.constant(0, 0, Integer.MAX_VALUE), SpringLayout.SOUTH,
                             above);
        // Use the widths as needed, plus a little bit
        layout.putConstraint(SpringLayout.EAST, buttons,
                             width,
                             SpringLayout.WEST, buttons);
        // Ten pixels of empty space above and below the stack; none at the sides.
        buttons.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        return buttons;
    }

    // close method: clean up our resources

    public void dispose() {
        // Resources are released in order: sleep mode is re-enabled, the progress dialog closed,
        // the device thread stopped, and only then the window itself, whose windowClosed event
        // disposes the parent.
        SleepMode.enable();
        p.dispose();
        usbdThread.done();
        super.dispose();
    }

    // private helper methods

    // Display monitor calibration widgets

    private final void cancelCalibration() {
        // Throws away the calibration just measured by reloading the stored one, then refreshes
        // the buttons to match.
        calibrate.loadCalibration("EAV");
        updateFrameForCalibrationResults();
    }

    /**
     * cancelAction may be null; the recalibrate action restores the stored calibration when the
     * user declines the calibration instructions.
     */
    private final void showCalibration(final Runnable cancelAction) {
        new CalibrationResultsDialog(this,
                                     calibrate.getCalibration(),
                                     "EAV",
                                     cancelAction,
                                     
                                     new Runnable() {
                                         public void run() {
                                             if (!calibrateDisplay())
                                                 cancelCalibration();
                                         }
                                     });
    }

	// Runnable which, once the multimedia instructions have finished,
	// queues up the USBD command to run the test.

	private RunnableWithAttachment runnableUSBDCommand(final USBDCommand command) {
		// The canceled flag is ignored: the command is queued on usbdThread whether or not the
		// instructions were completed.
		return new RunnableWithAttachment() {

			public void run(boolean canceled) {
				usbdThread.queue(command);
			}

		};
	}

	// Fetches the practice summary from the device and shows it in a dialog

	private final USBDCommand showPracticeResults = new USBDCommand() {

		// Runs on the device thread, both from the practice indicator and at the end of a
		// successful practice run. Fetches the summary, plus the device status when the summary
		// reports an error; any exception shows a message and clears stepSucceeded.
		public void run(USBD device) {
			
			// information about practice session

			final USBDCommands.PracticeSummary summary;
			USBDStatus status;

			try {
				summary = USBDCommands.getPracticeSummary.run(device);

				// Get TOVA status to display error codes
				if (summary.hadError()) {
					// status is fetched only when hadError is true, so the dialog code below can
					// read status.errors under the same hadError check without a null check.
					status = USBDStatus.request.run(device);
				}
				else {
					status = null;
				}
				// no exceptions, so move forward
			}
			catch (Exception ex) {
				showMessage("Failed to get practice test results from the T.O.V.A. device!\n"
							+ ex.getMessage());
				stepSucceeded = false; // no practice test results
				return;
			}

			// With no stimuli given there is nothing to show; clearing stepSucceeded also keeps
			// RunTestCommand from revealing the practice indicator.
			if (summary.givenStimuli() <= 0) {
				stepSucceeded = false; // no results to show
				return;
			}

			// Everything below builds Swing components, so it is posted to the event thread;
			// summary and status are final locals captured for that.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					// True if we noted some problem with the practice test.
					boolean flagWarn = false;

					// true if we need to save, or display, the TSR
					boolean flagTSR = false;

					// TSR message details
					String message = null;

					// Modal, so setVisible below blocks until the user closes it and the indicator
					// icon is set only afterwards.
					final TDialog results = new TDialog(USBDSessionFrame.this,
														"Results", true);

					JPanel p = new JPanel();
					JLabel l = new JLabel("<html><b>Practice Test Results</b>");

					p.add(l);
					p.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
					results.add(p, BorderLayout.NORTH);

					// Let user view practice test results

					LabelledPanel stats = new LabelledPanel();
					stats.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
					results.add(stats, BorderLayout.CENTER);

					// The summary holds seconds; multiplying by 1000 and rounding shows
					// milliseconds, e.g. 0.4567 s becomes 457 ms.
					stats.add("Response time:", new JLabel(Math.round(summary.meanResponseTime * 1000d) + " ms"));
					stats.add("Variability:", new JLabel(Math.round(summary.variability * 1000d) + " ms"));
					stats.add("Correct responses:", new JLabel(summary.correctResponses + "/"
					        + summary.numberOfTargets));

					// Keep the commission and omission labels so they can be
					// highlighted below
					JLabel lblCETitle = new JLabel("Commission errors:");
					JLabel lblCE = new JLabel(Integer.toString(summary.commissionErrors));
					stats.add(lblCE, lblCETitle);

					JLabel lblOETitle = new JLabel("Omission errors:");
					JLabel lblOE = new JLabel(Integer.toString(summary.omissionErrors));
					stats.add(lblOE, lblOETitle);

					stats.add("Multiple responses:", new JLabel(Integer.toString(summary.multiples)));

					stats.add("", Box.createVerticalStrut(5));

					stats.add("Completed trials:", new JLabel(summary.givenStimuli() + "/" + summary.totalStimuli()));

					Box warnings = Box.createVerticalBox();
					if (summary.hadError()) {
						warnings.add(new JLabel("<html><font color='red'>Practice test interrupted by hardware error.</font>"));
		                // Show the error codes, to help tech support

		                Set<USBDStatus.Error> errs = status.errors;
		                if (errs.isEmpty())
		                	errs = status.errorHistory;

		                // Codes are joined with ", " and the trailing separator is cut off, e.g.
		                // "X, Y, " becomes "X, Y"; a length above 2 means at least one code was
		                // added.
		                String codes = "";
		                for (USBDStatus.Error error : errs)
		                    codes += error.toString() + ", ";

		                if (codes.length() > 2) {
		                    flagTSR = true;
		                    message = codes.substring(0,codes.length()-2);
		                    warnings.add(new JLabel("<html><font color='red'>" + "(Error: " + message + ")</font>"));
		                }

		                flagWarn = true;
					}

					// A second, independent error source: the error map in the summary itself,
					// keyed by name with a count per key.
					if (summary.hasErrors()) {
						Set<USBDStatus.Error> errs = USBDStatus
						        .toErrorSet(summary.errors.keySet());

						// Ignore PAUSE_COUNT.
						errs.remove(USBDStatus.Error.PAUSE_COUNT);
						// When this block runs, message is replaced by one "key,count" line per
						// map entry, so it takes priority over the codes gathered above.
						if (!errs.isEmpty()) {
							// We'll later add a button to send the TSR to
							// customer support
							flagTSR = true;

							// Record the error details for possible TSR export
							StringBuilder sb = new StringBuilder();
							for (Map.Entry<String, Integer> e : summary.errors
							        .entrySet()) {
								sb.append(e.getKey()).append(",").append(
								        e.getValue()).append("\n");
							}
							message = sb.toString();
							logger.error("Practice test had errors: " + message);
						}

						// Errors that belong to the aborting or recoverable sets count as
						// interrupting hardware errors; any other non-pause error is reported as
						// harmless.
						Set<USBDStatus.Error> hardware = EnumSet
						        .copyOf(USBDStatus.aborting);
						hardware.addAll(USBDStatus.recoverable);
						hardware.retainAll(errs);
						if (!hardware.isEmpty()) {
							warnings.add(new JLabel("<html><font color='red'>Practice test interrupted by hardware errors.</font>"));
						} else if (!errs.isEmpty()) {
							warnings.add(new JLabel("Some hardware errors were logged during the "
							                + "test, but they do not affect the results."));
						}

						// The detailed error text and the warning flag are added whenever the map
						// has entries, even if the only entry was PAUSE_COUNT.
						warnings.add(new JLabel("<html><font color='red'>" + RetrieveSession.usbdErrorMessage(summary.errors) + "</font>"));
						flagWarn = true;
					}

					// A user interruption is reported only when no other warning has been raised
					// yet.
					if (!flagWarn && summary.wasInterrupted()) {
						warnings.add(new JLabel("<html><font color='red'>Practice test interrupted by user.</font>"));
						flagWarn = true;
					}

					// Highlight commission and omission errors, if needed.
					if (summary.commissionErrors * 4 > summary.nontargets()) {
						lblCETitle.setForeground(Color.red);
						lblCE.setForeground(Color.red);
						flagWarn = true;
					}
					// Same quarter rule for missed targets, compared against the target count.
					if (summary.omissionErrors * 4 > summary.targets()) {
						lblOETitle.setForeground(Color.red);
						lblOE.setForeground(Color.red);
						flagWarn = true;
					}

					// draw a horizontal strip to set off the loosely related
					// information

					JPanel bottom = new JPanel(new BorderLayout());
					bottom.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
					results.add(bottom, BorderLayout.SOUTH);

					// Warning, info, and completion message
					if (summary.givenStimuli() * 4 > summary.totalStimuli()
					        && summary.commissionErrors * 2 > summary
					                .nontargets()
					        && summary.omissionErrors * 2 > summary.targets()) {
						l = new JLabel("<html><font color='red'>WARNING: There were "
						                + "large numbers of commission and omission errors, "
						                + "which may indicate that the subject confused "
						                + "the target with the nontarget. Consider "
						                + "re-running the session instructions.</font>");
						l.setPreferredSize(new Dimension(300, 80));
						warnings.add(l);
						flagWarn = true;
					}

					// The warnings box is added only when it holds at least one label, so a clean
					// run has no empty gap.
					if (warnings.getComponentCount() > 0)
						bottom.add(warnings, BorderLayout.CENTER);

					JPanel buttons = new JPanel();

					JButton b = new JButton(new DisposeAction(results, "Close"));
					b.setMnemonic(KeyEvent.VK_C);
					results.getRootPane().setDefaultButton(b);
					buttons.add(b);

					// The send button carries message, which holds the device codes or the error
					// map lines from above.
					if (flagTSR)
						buttons.add(TechSupportFrame.getSendButton(results,
						        message));

					bottom.add(buttons, BorderLayout.SOUTH);

					results.pack();
					results.setLocationRelativeTo(null);
					results.setVisible(true);

					// Mark the practice step with a tick or a warning
					if (flagWarn)
						practiceDone.setIcon(warning);
					else
						practiceDone.setIcon(tick);
				}
			});
		}

	};

    // Retrieves the finished session from the device and offers to save it

    private final USBDCommand showTestResults = new USBDCommand() {
            // Runs on the device thread. RetrieveSession fetches and offers to save the session,
            // with isAbortedTest passed along; on either close-out option the frame is disposed on
            // the event thread, and any other option clears stepSucceeded and leaves the frame
            // open.
            public void run(USBD device)
                throws USBDException, IOException
            {
                RetrieveSession.Option result = RetrieveSession.retrieveEAVSession(device,
                                                                   test,
                                                                   p,
                                                                   isAbortedTest);
                switch (result) {

                case SAVE_TEST_RESULTS:
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dispose();
                            // Dispose comes first, so the report question is asked after this
                            // frame and its parent are closed.
                            CheckForSession.askToViewReport(test);
                        }
                    });
                    break;

                case CONTINUE_WITHOUT_SAVING:
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dispose();
                        }
                    });
                    break;

                default:
                    stepSucceeded = false;
                }
            }
        };

    private static MidiEvent midiEvent(final int type,
            final int arg1,
            final int arg2,
            final int beat) throws InvalidMidiDataException {
		ShortMessage m = new ShortMessage();
		// Channel 1 is zero-based in ShortMessage; beat is the tick position within the track.
		m.setMessage(type, 1, arg1, arg2);
		MidiEvent event = new MidiEvent(m, beat);
		return event;
	}

	private static MidiEvent noteOn(final int note, final int beat) throws InvalidMidiDataException {
		// Full velocity is used for both on and off messages.
		return midiEvent(ShortMessage.NOTE_ON, note, 127, beat);
	}

	private static MidiEvent noteOff(final int note, final int beat) throws InvalidMidiDataException {
		return midiEvent(ShortMessage.NOTE_OFF, note, 127, beat);
	}

	// At the end of the test, play a little "C-F-G-C" trill to signal that
	// the test is over.

	private void endOfTestTrill() {
		// Posted to the event thread so the device thread returns straight away and is not held by
		// sequencer setup.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				try {
					// The listener closes the sequencer itself once the track ends, so nothing
					// else needs to keep a reference to it.
					final Sequencer player = MidiSystem.getSequencer();
					player.open();
					player.addMetaEventListener(new MetaEventListener() {
						public void meta(MetaMessage meta) {
							// 47 is the end-of-track meta event
							if (meta.getType() == 47)
								player.close();
						}
					});

					// SMPTE_30 with resolution 1 gives 30 ticks per second; each note lasts 3
					// ticks (0.1 s), so the four notes take 12 ticks, 0.4 s.
					Sequence seq = new Sequence(Sequence.SMPTE_30, 1);
					Track t = seq.createTrack();

					int beat = 0;

					// Selects instrument program 81 on the same channel at tick 0, before the
					// first note.
					t.add(midiEvent(ShortMessage.PROGRAM_CHANGE, 81, 0, beat));

					t.add(noteOn(60, beat));
					beat += 2;
					beat++;
					t.add(noteOff(60, beat));

					t.add(noteOn(65, beat));
					beat += 2;
					beat++;
					t.add(noteOff(65, beat));

					t.add(noteOn(67, beat));
					beat += 2;
					beat++;
					t.add(noteOff(67, beat));

					t.add(noteOn(72, beat));
					beat += 2;
					beat++;
					t.add(noteOff(72, beat));

					player.setSequence(seq);
					player.setTickPosition(0);
					player.start();
				} catch (MidiUnavailableException e) {
					// Without a MIDI device or with a bad sequence, the trill is skipped and only
					// a line is printed.
					System.out.println("No Midi");
				} catch (InvalidMidiDataException e) {
					System.out.println("Bad Sequence");
				}
			}
		});
	}

    // Runs a practice or full test on the device and monitors its progress.

    private class RunTestCommand implements USBDCommand {

        /**
         * Chooses the practice pattern and commands versus the full test's, and whether the
         * practice indicator and results are involved.
         */
        private final boolean practice;

        /**
         * Both instances are built as field initializers, so this reset runs while the frame is
         * constructed; run resets the flag again for each test.
         */
        public RunTestCommand(boolean practice) {
            this.practice = practice;
			isAbortedTest = false;
        }
        
        public void run(USBD device)
            throws USBDException, IOException
        {
            // Cleared at each run so a previous success or abort cannot leak into this test.
            stepSucceeded = false;
            isAbortedTest = false;

            // Visual tests send the stored calibration seconds before any other setup step.
            if (test.isVisual()) {
                // Tell the USBD about the monitor scaling factor...
                USBDCommands.setCalibration
                    (calibrate.getCalibration().getCalibrationSeconds()).run(device);
            }

            //
            // Start of test.  First, hide the practice result indicator ...
            //
            if (practice)
                SwingUtilities.invokeLater(new Runnable() {
                                               public void run() {
                                                   practiceDone.setVisible(false);
                                               }
                                           });

            // Compute the number of seconds that we'll wait for this test.
            int totalSeconds;

            TestPattern tp;
            if (practice)
                tp = TestPattern.getPractice();
            else
                tp = TestPattern.getForTest(test);

            // convert ms to s, round down
            totalSeconds = tp.size() * test.getIsi() / 1000;

            p.setIndeterminate(false);
            // Add a little extra time to the progress total.
            p.setMaximum(totalSeconds + 4);
            if (practice)
                p.setTitle("Administering Practice Test");
            else
                p.setTitle("Administering T.O.V.A. Test");

            SystemPrefs prefs = SystemPrefs.get();

            // Set the device volume or scaling factors
            if (test.isVisual())
                p.step("Setting scaling factors...",
                       USBDCommands.setScalingFactors(prefs.getUSBDStimuliWidth(),
                                                      prefs.getUSBDStimuliHeight()),
                       device);
            else
                p.step("Setting audio volume...",
                       USBDCommands.setAudioVolume(prefs.getUSBDVolume()),
                       device);                                                        

            // Check for a microswitch and prepare the sync interface (if present)
            p.step("Preparing attached devices...", new USBDCommand() {
                    public void run(USBD device)
                        throws USBDException, IOException
                    {
                        boolean hasMicroswitch = false;
                        boolean hasSyncInterface = false;

                        // Scans the attached-device list once for both kinds; a USBDException is
                        // thrown when no microswitch is reported, and sync setup runs only when a
                        // sync interface is present.
                        for (USBDCommands.DeviceVersion version : USBDCommands.versions.run( device ) )
                            if (version.deviceType.equals("microswitch"))
                                hasMicroswitch = true;
                            else if (version.deviceType.equals("sync"))
                                hasSyncInterface = true;
                        if (!hasMicroswitch)
                            throw new USBDException("Must have a microswitch connected to administer a test!");

                        if (hasSyncInterface) {
                            USBDCommands.setupSync(prefs.getSyncAnalog(),
                                                   prefs.getSyncVdac())
                                .run(device);
                        }
                    }
            }, device);

            // Prepares a practice or a full session from the test info before the start command
            // below.
            if ( practice ) {
                p.step("Preparing USB device for practice test...",
                       USBDCommands.newPracticeSession(test),
                       device);
            } else {
                p.step("Preparing USB device for T.O.V.A. test...",
                       USBDCommands.newSession(test),
                       device);
            }

            // Now we *really* start the test.

            int[] response = { JOptionPane.CANCEL_OPTION };
            // Start retry loop: a USBDErrorException while starting asks the user to reconnect the
            // microswitch; OK (equal to YES_OPTION) tries again, anything else rethrows the
            // exception.
            do {
                // Reset on every pass so a successful start leaves the loop.
                response[0] = JOptionPane.CANCEL_OPTION;

                try {
                    // Each start attempt begins with zero interruptions.
                    interruptions = 0;

                    if (practice) {
                        p.step("<html>Press 'Esc' or close this window to abort.",
                               USBDCommands.startPractice,
                               device);
                    } else {
                        p.step("<html>Press 'Esc' or close this window to abort.",
                               USBDCommands.startSession,
                               device);
                    }

                    MultimediaInstructions.playPressToBegin();

                    p.setSecondNote("<html>If you're using multiple displays, please note that this " +
                                    "screen<br>should not be visible to the subject during testing");
                    p.setClockEnabled(true);
                    p.hideCancelUntilNextStep();
                } catch (USBDErrorException ex) {
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    response[0] = JOptionPane.showConfirmDialog
                                        (null,
                                         "The microswitch has an error. " +
                                         "Please plug it in and try again.",
                                         "Error",
                                         JOptionPane.OK_CANCEL_OPTION);
                                }
                            });
                    } catch (InterruptedException ignore) {
                    } catch (InvocationTargetException ignore) {
                    }
                    if (response[0] != JOptionPane.YES_OPTION) throw ex;
                }
            } while (response[0] == JOptionPane.YES_OPTION);

            try {
                // Polls once a second; jiggler counts the seconds waited and drives the mouse
                // nudge.
                for (int jiggler = 0;;) {
                    // A cancel request or a closed progress window is treated as an interruption:
                    // the test is paused first.
                    if (p.isCanceled() || !p.isVisible()) {

                        p.setSecondNote(""); //don't display any more info!

                        // Tell the USBD we want to pause the test.
						p.step("Interrupted...", USBDCommands.pause, device);

                        // Let the user cancel the entire test from here.
                        if (practice || !stepSucceeded) {
							p.step("Aborting...", USBDCommands.stop, device);
                            break;
                        }

						// Otherwise the user chooses; on abort the partial results are saved and
						// polling ends, while on resume or restart polling continues.
						isAbortedTest = doAbortTest(device, null);			
	                    if (isAbortedTest) {
                            p.step("Processing test results...", USBDCommands.save, device);
                            break;
                        }
                    }

                    // Sleep for a bit.
                    // One second gives us decent accuracy.
                    USBD.delay(1000);
                    jiggler++;
                    // Nudge the mouse pointer every four seconds
                    if (jiggler % 4 == 0) {
                        int dir = ((jiggler / 4) % 2 == 1) ? 1 : -1;
                        final PointerInfo pi = MouseInfo.getPointerInfo();
                        Point pt = pi.getLocation();
                        try {
                            Robot r = new Robot(pi.getDevice());
                            r.mouseMove(pt.x + dir, pt.y);
                        } catch (Exception e) {
                            System.out.println("Can't make mouse robot: " + e.getMessage());
                        }
                    }

                    // Determine the status of the test/progress.
                    USBDCommands.SessionProgress progress = USBDCommands.getSessionProgress.run(device);

                    // NONE means the device has no session running any more, which is taken as a
                    // finished test: results are saved and the trill plays.
                    if (progress == USBDCommands.SessionProgress.NONE) {
                        // Test is completed successfully
                        p.step("Processing test results...", USBDCommands.save, device);

						// Provide feedback that the test is finished
	                    endOfTestTrill();
                        break;
                    }

                    // More than three measured events marks the step as succeeded, which enables
                    // results display and the resume options.
                    if (progress == USBDCommands.SessionProgress.PROGRESS
                        && progress.current > 3)
                        stepSucceeded = true;
                    
                    // The bar is offset by 3 for the setup steps, e.g. 10 of 100 events shows as
                    // 13 of 103.
                    p.setMaximum(progress.total + 3);
                    p.setProgress(progress.current + 3);

                    // Errors attached to a state other than normal progress are handled like an
                    // interruption, with the same practice and early-test rule as the cancel path.
                    if (progress.errors != null && progress != USBDCommands.SessionProgress.PROGRESS) {
                        // The device reported errors: abort, or let the user
                        // decide how to go on.
                        if (practice || !stepSucceeded) {
							p.step("Aborting...", USBDCommands.stop, device);
                            break;
                        }

						isAbortedTest = doAbortTest(device, progress.errors);
	                    if (isAbortedTest) {
                            p.step("Processing test results...", USBDCommands.save, device);
                            break;
						}
                    }
                }
            } catch (USBDBadCommandException bc) {
                logger.error(bc);
                // presume bad command results from reset
                showMessage("The T.O.V.A. USB device was reset. You must begin "
                        + "the test again.");
                // flush FIFOs
                device.flushFIFOs();
                USBDCommands.run.run(device);
                stepSucceeded = false;
            } catch (USBDUnexpectedResponseException ur) {
                // Handled the same way as the bad-command case above.
                logger.error(ur);
                // presume unexpected response results from reset
                showMessage("The T.O.V.A. USB device was reset. You must begin "
                        + "the test again.");
                // flush FIFOs
                device.flushFIFOs();
                USBDCommands.run.run(device);
                stepSucceeded = false;
            }

            // Results are fetched on this device thread; each handler posts its own dialogs to the
            // event thread.
            if (stepSucceeded) {
                // Session complete -- show results
                if (practice)
                    showPracticeResults.run(device);
                else
                    showTestResults.run(device);
			}

            // The progress dialog is closed before results or indicators appear.
            p.done();

            // After a successful practice test, reveal its result indicator
            // and move the default button on to the T.O.V.A. test.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (stepSucceeded && practice) {
                            USBDSessionFrame.this.practiceDone.setVisible(true);
                            rootPane.setDefaultButton(USBDSessionFrame
                                    .this.beldeVia);
                        }
                    }
                });
        }

		// Asks the user whether to restart, abort or continue an interrupted
		// test; returns true if the test was aborted.
		private boolean doAbortTest(USBD device, final Map<String, Integer> errors)
	        throws USBDException, IOException {

		    // The reply is held in a char and compared with the 'a' and 'c' keys; it is seeded
		    // with a value that is neither, so if no choice is recorded the restart branch is
		    // taken.
		    final char[] response = new char[] {JOptionPane.CANCEL_OPTION};

		    // nothing resumable has been measured yet, so just abort
			final USBDCommands.SessionSummary summary = USBDCommands.getSessionSummary.run(device);
			// If no resumable events have been measured there is nothing to continue, so the test
			// is stopped and reported as aborted.
			if (summary.numberOfResumeableEventsInMeasuredEventList == 0) {
                p.step("Aborting...", USBDCommands.stop, device);
				return true;
			}

			// Counted before the dialog so the message includes the current interruption.
			interruptions++;
			try {
				SwingUtilities.invokeAndWait(new Runnable() {

					public void run() {
						StringBuilder msg = new StringBuilder("");
						TButton[] buttons;

						// With device errors the dialog explains the hardware error and adds a
						// send-to-support button carrying "key,count" lines; without errors it
						// reports an Esc interruption.
						if (errors != null) {
						    msg.append("The T.O.V.A. test has been interrupted by " +
						               "a hardware error.<br><br>");
							msg.append("Details:<br>");
						    msg.append(RetrieveSession.usbdErrorMessage(errors))
						        .append("<br>");
						    logger.error(msg);

							StringBuilder sb = new StringBuilder();
							for (Map.Entry<String, Integer> e : errors
									.entrySet()) {
								sb.append(e.getKey()).append(",").append(
										e.getValue()).append("<br>");
							}

							buttons = new TButton[] {
									new TButton("Restart", 'r'),
									new TButton("Abort", 'a'),
									new TButton("Continue", 'c'),
									TechSupportFrame.getSendButton(
											null, sb.toString())
							};
						}
						else {
						    msg.append("The T.O.V.A. test has been interrupted (the " +
                                    "'Esc' key was pressed).<br><br>");

							buttons = new TButton[] {
									new TButton("Restart", 'r'),
									new TButton("Abort", 'a'),
									new TButton("Continue", 'c')
							};
						}

						// Integer arithmetic truncates, e.g. 150 of 648 resumable events gives
						// 15000 / 648 = 23 percent.
						int percent = 100
						        * summary.numberOfResumeableEventsInMeasuredEventList
						        / summary.totalNumberOfResumeableEvents;

						msg.append(percent).append("% of the test has been administered (");
						msg.append(summary.numberOfResumeableEventsInMeasuredEventList);
						msg.append(" out of ").append(summary.totalNumberOfResumeableEvents);
						msg.append(" stimuli), and the test has been interrupted ");
						msg.append(interruptions).append(" times.<br><br>");
						msg.append("A test interruption affects the comparison to the normative study,");
						msg.append(" which will be noted the T.O.V.A. report. We recommend restarting");
						msg.append(" the test in order to administer an uninterrupted test.");
						// Blocks the device thread through invokeAndWait until the user picks
						// Restart, Abort or Continue.
						response[0] = TOptionPane.showOptionDialog
							(USBDSessionFrame.this,
							 new JLabel("<html>" + msg.toString()),
							 "Test interrupted",
							 buttons);
					}

				});
			} catch (InterruptedException ignore) {
			} catch (InvocationTargetException ignore) {
			}

			// Abort stops the clock and the test and returns true, so the caller saves the partial
			// results.
			if (response[0] == 'a') {
                p.setClockEnabled(false);
	   			p.step("Aborting...", USBDCommands.stop, device);
				return true;
			}

			// Resume or restart, retried while the user keeps answering OK to a microswitch error;
			// a non-OK answer stops the test and reports it aborted.
			int[] resp = new int[] {JOptionPane.CANCEL_OPTION};
			do {
			    try {
	                // 'c' resumes where the test paused; any other reply restarts the session from
	                // the beginning.
	                if (response[0] == 'c') {
	   					p.step("Resuming...", USBDCommands.resume, device);
	                }
	                else {
	    				// reset interruption count
	    				interruptions = 0;

	    				// A restart clears the interruption count and stepSucceeded, so the new
	    				// run must pass three events again.
	    				stepSucceeded = false;

	                    // restart test session
	                    p.step("Restarting test...", USBDCommands.startSession, device);
	                }
				    // false tells the polling loop to keep going.
				    return false;
			    } catch (USBDErrorException e) {
			              // Give user a chance to plug back in
			        try {
			            SwingUtilities.invokeAndWait(new Runnable() {
			                    public void run() {
			                        resp[0] = JOptionPane.showConfirmDialog
			                            (null,
			                             "The microswitch has an error. " +
			                             "Please plug it in and try again.",
			                             "Error",
			                             JOptionPane.OK_CANCEL_OPTION);
			                    }
			                });
			        } catch (InterruptedException e2) {
			        } catch (InvocationTargetException e2) {
			        }

			        // Did they fix it?
			        if (resp[0] != JOptionPane.YES_OPTION) {
			            p.setClockEnabled(false);
			            p.step("Aborting...", USBDCommands.stop, device);
			            return true;
			        }
			    }
			} while (resp[0] == JOptionPane.YES_OPTION);

			// should never reach here

			return true;
		}

    }

    /**
     * One shared instance each; every button press queues the same object, and its run resets the
     * per-test flags.
     */
    private final USBDCommand doPracticeTest = new RunTestCommand(true);
    private final USBDCommand doTest = new RunTestCommand(false);

    //
    // Reveal any completed calibration results, change the preferred button,
    // and disable the test buttons until there is calibration data.
    //

    private void updateFrameForCalibrationResults() {
        final boolean isData;

        // Auditory tests have no calibration widgets, so nothing here applies to them.
        if (!test.isVisual()) return;

        final boolean outOfRange;

        final MonitorCalibration calibrations = calibrate.getCalibration();

        // No calibration object, or one with zero good samples, counts as no data; otherwise any
        // current result other than GOOD is marked with the warning icon.
        if (calibrations == null || calibrations.getNGoodSamples() == 0) {
            isData = false;
            outOfRange = false;
        } else {
            isData = true;
            outOfRange = calibrations.getCurrentResult() != MonitorCalibration.Result.GOOD;
        }

        calibrationDone.setVisible(isData);
        if (isData) {
            if (outOfRange)
                calibrationDone.setIcon(warning);
            else
                calibrationDone.setIcon(tick);
        }
        // Instructions, practice and the test stay disabled until a calibration with good samples
        // exists.
        if (testInstructions != null)
            testInstructions.setEnabled(isData);
        // leave practiceTest and beldeVia disabled until there is
        // calibration data
        practiceTest.setEnabled(isData);
        beldeVia.setEnabled(isData);
        // The default button is calibration while there is no data, then the instructions button.
        JButton b =
            !isData ? calibration : testInstructions != null ? testInstructions : practiceTest;
        getRootPane().setDefaultButton(b);
    }


	/**
	 * calibrateDisplay()
	 * 
	 * Display monitor calibration widget
	 * 
	 */
	public boolean calibrateDisplay() {
		// display instructions and wait for user input
		final boolean doCalibrate = CalibrateMonitor
				.displayCalibrationInstructions(USBDSessionFrame.this);

		// if user doesn't cancel, go ahead and calibrate
		if (doCalibrate) {
			// calibrate the display, and notify us when the result changes
			calibrate.runCalibration(usbdThread, calibrationCompletion);
		}
		// Returns as soon as calibration is queued on usbdThread, not when it finishes; a false
		// return makes the recalibrate path restore the stored calibration.
		return doCalibrate;
	}

	// Completion handler: shows the calibration results and refreshes the frame.

	private final CalibrateMonitor calibrate = new CalibrateMonitor();
	
	/**
	 * Called when calibration finishes: shows the results with a cancel action that restores the
	 * stored calibration, then refreshes the buttons.
	 */
	private Runnable calibrationCompletion = new Runnable() {
		public void run() {
			showCalibration(new Runnable() {
				public void run() {
					cancelCalibration();
				}
			});
			updateFrameForCalibrationResults();
		}

	};

    // Because of progress dialogs, we can show message boxes, or dialogs of
    // errors, from device-thread operation.

    static void showMessage(final String message) {
        // Builds the dialog on the event thread, so device-thread code can call it directly; the
        // dialog offers OK, with 'o' as its key, or sending the message to support.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    TButton[] buttons =
                        new TButton[] {
                        new TButton("OK", 'o'),
                        TechSupportFrame.getSendButton(null, message)
                    };

                    TOptionPane.showOptionDialog(message,
                                                 "T.O.V.A. USB Device Error",
                                                 buttons,
                                                 'o',
                                                 'o',
                                                 Dialog.ModalityType.DOCUMENT_MODAL);
                }
            });
    }

    /**
     * Also posts to the event thread; ErrorDialog reports the exception itself, so nothing else is
     * done here.
     */
    static void showException(final String message, final Exception ex) {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    //
                    // Our error dialog goes ahead and reports the exception,
                    // so we need to do no more.
                    //
                    new ErrorDialog(ex, message);
                }
            });
    }

}
