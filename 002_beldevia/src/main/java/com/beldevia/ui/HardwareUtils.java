/*
 * Runs timed hardware checks on a USB-attached device (video screen sequence, audio tones,
 * microswitch press counting) and shows monitor calibration results. Each check is a USBDOperation
 * subclass whose constructor opens a wait window, hides this frame and queues itself on USBD. The
 * queued run calls start, polls check every 200 ms until cancelled, then calls stop. The frame
 * comes back on the Swing thread when run ends or the connection is lost. Video and audio steps
 * come from static USBDEvent tables, each advanced by one-shot Swing timers; the microswitch test
 * instead counts event lines read from the device.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDScreenTypes;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.util.MonitorCalibration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

public class HardwareUtils extends TFrame {

    private static final Logger logger = Logger.getLogger(HardwareUtils.class);

    public HardwareUtils(String title) {
        super(title);
    }

    /**
     * Steps through the videoTest table; the 12-second timeout matches the table's timed steps
     * (5000 + 7 × 1000 = 12000 ms), so a test nobody interrupts is cancelled just as the final
     * video_off step has run.
     */
    protected class TestVideo extends USBDOperation {
        private int step = 0;
        private Timer stepper;
        private Exception e;

        public TestVideo() {
            super(12);
        }

        /**
         * Runs the command for the current step, then schedules the next call after that step's
         * duration. Each timer fires once, increments step and re-enters here, so the timers form
         * a chain rather than one repeating timer. A duration of 0 ends the chain. Synchronized
         * with check and stop so the timer thread, the polling loop and the stop step don't
         * interleave on step, stepper or e.
         */
        private synchronized void next(final USBD device) {
            if (isCanceled()) {
                return;
            }
            try {
                videoTest[step].command.run(device);
            } catch (Exception e) {
                this.e = e;
                return;
            }
            // Only the last table entry has duration 0, so stepper becomes null and stop has no
            // timer left to halt.
            if (videoTest[step].duration == 0) {
                stepper = null;
            } else {
                stepper = new Timer(videoTest[step].duration,
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                step++;
                                next(device);
                            }
                        });
                stepper.setRepeats(false);
                stepper.start();
            }
        }

        /**
         * Turns video on and zeroes the button counter before the first step, so a press left over
         * from earlier use does not end the test on the first check.
         */
        protected void start(USBD s) throws USBDException, IOException {
            USBDCommands.video_on.run(s);
            USBDCommands.resetButtonPressCount.run(s);
            step = 0;
            next(s);
        }

        /**
         * Called about every 200 ms by USBDOperation.run. Any microswitch press since start
         * cancels the test. A failure recorded by next is rethrown here so run aborts.
         */
        protected synchronized void check(USBD s) throws USBDException,
                IOException {
            if (USBDCommands.getButtonPressCount.run(s).intValue() > 0) {
                cancel();
            }
            if (e instanceof USBDException) {
                throw (USBDException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
        }

        /**
         * Halts a pending step timer first so no further screen command runs after video is
         * switched off.
         */
        protected synchronized void stop(USBD s) throws USBDException,
                IOException {
            if (stepper != null) {
                stepper.stop();
            }
            USBDCommands.video_off.run(s);
        }
    }

    /**
     * One scripted step: the command to send and how many milliseconds to wait before the next
     * step. A duration of 0 marks the final step.
     */
    private static class USBDEvent {
        public int duration;
        public USBDCommand command;

        public USBDEvent(int len, USBDCommand com) {
            duration = len;
            command = com;
        }
    }

    private static USBDEvent[] videoTest = new USBDEvent[] {
            new USBDEvent(5000, USBDScreenTypes.TOVA_LOGO_SCREEN_TYPE),
            new USBDEvent(1000, USBDScreenTypes.BLANK_SCREEN_TYPE),
            new USBDEvent(1000, USBDScreenTypes.THREE_SCREEN_TYPE),
            new USBDEvent(1000, USBDScreenTypes.TWO_SCREEN_TYPE),
            new USBDEvent(1000, USBDScreenTypes.ONE_SCREEN_TYPE),
            new USBDEvent(1000, USBDScreenTypes.TVF_SCREEN_TYPE),
            new USBDEvent(1000, USBDScreenTypes.TVN_SCREEN_TYPE),
            new USBDEvent(1000, USBDScreenTypes.TVT_SCREEN_TYPE),
            new USBDEvent(0, USBDCommands.video_off) };

    /**
     * Timed steps add up to 5 × 2000 + 6 × (100 + 1900) = 22000 ms, which matches the 22-second
     * timeout passed by TestAudio.
     */
    private static USBDEvent[] audioTest = new USBDEvent[] {
    // start with 2sec. of silence
            new USBDEvent(2000, USBDCommands.amux_on),
            new USBDEvent(2000, USBDCommands.toneNonTarget),
            new USBDEvent(2000, USBDCommands.toneOff),
            new USBDEvent(2000, USBDCommands.toneTarget),
            new USBDEvent(2000, USBDCommands.toneOff),
            // Short tones, each followed by silence
            new USBDEvent(100, USBDCommands.toneNonTarget),
            new USBDEvent(1900, USBDCommands.toneOff),
            new USBDEvent(100, USBDCommands.toneNonTarget),
            new USBDEvent(1900, USBDCommands.toneOff),
            new USBDEvent(100, USBDCommands.toneTarget),
            new USBDEvent(1900, USBDCommands.toneOff),
            new USBDEvent(100, USBDCommands.toneTarget),
            new USBDEvent(1900, USBDCommands.toneOff),
            new USBDEvent(100, USBDCommands.toneNonTarget),
            new USBDEvent(1900, USBDCommands.toneOff),
            new USBDEvent(100, USBDCommands.toneNonTarget),
            new USBDEvent(1900, USBDCommands.toneOff),
            new USBDEvent(0, USBDCommands.amux_off) };
    
    /**
     * Builds the volume panel. The caller's next button is disabled on any edit of the volume and
     * re-enabled only after the new value has been committed and played once.
     */
    protected JComponent getAudioPanel(final JButton next) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(
                NarrowOptionMessage
                        .get("Click 'Play EAV test audio' to check the volume of the Auditory test and then 'Check PC sound' to compare it to your system audio level. Click 'Help' for details on balancing your audio levels.\n\n"
                                + "If you cannot hear the audio, re-check your connections and try the audio buttons again."),
                BorderLayout.NORTH);

        // The volume field edits a buffered copy of SystemPrefs. The stored value changes only
        // when triggerCommit is called by the play button.
        PresentationModel<SystemPrefs> systemModel = new PresentationModel<SystemPrefs>(
                SystemPrefs.get());
        Box box = Box.createHorizontalBox();
        ValueModel volumeValueModel = systemModel.getBufferedModel("USBDVolume");
        JTextField field = BasicComponentFactory
                .createIntegerField(volumeValueModel);
        // All three document events disable next, whether text is typed, deleted or changed, so an
        // edited but unheard volume can't be accepted.
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                next.setEnabled(false);
            }

            public void removeUpdate(DocumentEvent e) {
                next.setEnabled(false);
            }

            public void changedUpdate(DocumentEvent e) {
                next.setEnabled(false);
            }
        });
        box.add(new JLabel("EAV auditory test volume:"));
        box.add(field);
        field.setColumns(10);
        box.add(Box.createHorizontalStrut(5));
        box.add(new JLabel(
                "(1 - 10)"));

        Box box2 = Box.createHorizontalBox();
        JButton b = new JButton(new AbstractAction("Play EAV test audio") {
            // Commit and flush must come before new TestAudio, because TestAudio.start reads the
            // volume from SystemPrefs. With the order reversed, the tones would play at the old
            // level.
            public void actionPerformed(ActionEvent e) {
                systemModel.triggerCommit();
                SystemPrefs.get().flush();
                next.setEnabled(true);
                new TestAudio();
            }
        });
        b.setMnemonic(KeyEvent.VK_E);
        box2.add(b);
        box2.add(Box.createHorizontalStrut(5));

        b = new JButton(new AbstractAction("Check PC sound") {
            public void actionPerformed(ActionEvent e) {
                MultimediaInstructions.playTestSound();
            }
        });
        b.setMnemonic(KeyEvent.VK_P);
        box2.add(b);

        JPanel p2 = new JPanel(new BorderLayout(5, 5));
        p2.add(box, BorderLayout.NORTH);
        p2.add(box2, BorderLayout.CENTER);

        p.add(p2, BorderLayout.CENTER);
        return p;
    }

    /**
     * Plays the audioTest tone script at the saved volume. The stepping mirrors TestVideo; a
     * button press, the End test button, a key press or the 22-second timeout ends it.
     */
    protected class TestAudio extends USBDOperation {
        private int step = 0;
        private Timer stepper;
        private Exception e;

        public TestAudio() {
            super(22);
        }

        /**
         * Same chained one-shot timer stepping as TestVideo.next, driven by the audioTest table.
         */
        private synchronized void next(final USBD device) {
            if (isCanceled()) {
                return;
            }
            try {
                audioTest[step].command.run(device);
            } catch (Exception e) {
                this.e = e;
                return;
            }
            if (audioTest[step].duration == 0) {
                stepper = null;
            } else {
                stepper = new Timer(audioTest[step].duration,
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                step++;
                                next(device);
                            }
                        });
                stepper.setRepeats(false);
                stepper.start();
            }
        }

        protected void initUI(Container c) {
            String text = "<html>If your hardware is properly connected for External A/V testing, you<br>should now hear a series of tones through your system's speakers.<br><br>Press any key to end the test.";
            c.add(new JLabel(text), BorderLayout.NORTH);
        }

        /**
         * Sets the device volume from the committed preference before step 0 runs amux_on and the
         * first tone.
         */
        protected void start(USBD s) throws USBDException, IOException {
            USBDCommands.resetButtonPressCount.run(s);
            USBDCommands.setAudioVolume(SystemPrefs.get().getUSBDVolume()).run(
                    s);
            step = 0;
            next(s);
        }

        protected synchronized void check(USBD s) throws USBDException,
                IOException {
            if (USBDCommands.getButtonPressCount.run(s).intValue() > 0) {
                cancel();
            }
            if (e instanceof USBDException) {
                throw (USBDException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
        }

        /**
         * Turns off both the audio path and any tone still sounding, since a cancel can land in
         * the middle of a tone step.
         */
        protected synchronized void stop(USBD s) throws USBDException,
                IOException {
            if (stepper != null) {
                stepper.stop();
            }
            USBDCommands.amux_off.run(s);
            USBDCommands.toneOff.run(s);
        }
    }

    /**
     * Counts microswitch down and up events reported by the device while the user presses the
     * button. It passes only when the down events, the up events and the device's own press count
     * are each exactly 10. It overrides run, so the USBDOperation timeout timer is never started;
     * the loop ends on cancel or when a read gets nothing.
     */
    protected class TestMicroswitch extends USBDOperation {
        private JLabel readyLabel;
        private int countDown = 0;
        private int countUp = 0;
        private final Done done;
        private boolean unplugged = false;

        /**
         * Also called by the USBDOperation constructor, and again by Retry. It clears the
         * unplugged flag and resets the prompt before the operation is queued.
         */
        @Override
        protected void invoke(int timeout) {
            unplugged = false;
            super.invoke(timeout);
            readyLabel.setText("Preparing T.O.V.A. device...");
        }

        /**
         * Sends logcan and reads two reply lines with a 1-second limit each. It is sent at start
         * and again in stop.
         */
        private void logcan(USBD s) throws USBDException, IOException {
            s.write("logcan\r\n");
            // Discard the two reply lines.
            s.readLine(1000);
            s.readLine(1000);
        }

        public TestMicroswitch(Done done) {
            this.done = done;
        }

        public TestMicroswitch() {
            done = null;
        }

        protected void initUI(Container c) {
            waitFrame.setTitle("Check Microswitch");
            readyLabel = new JLabel("Preparing T.O.V.A. device...");
            c.add(readyLabel, BorderLayout.CENTER);
        }

        /**
         * Clears error history and the press counter so the later DUPLICATE_CAN_MESSAGE check and
         * the press count reflect only this run. The counters are zeroed here so a Retry starts
         * from 0.
         */
        protected void start(USBD s) throws USBDException, IOException {
            USBDCommands.clearErrorHistory.run(s);
            USBDCommands.resetButtonPressCount.run(s);
            logcan(s);
            countUp = countDown = 0;
            // The label changes on the Swing thread because start runs wherever the queued
            // operation runs; pack resizes the window for the longer text.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    readyLabel
                            .setText("<html>Please press the microswitch button ten times.<br><br>Press any key to stop the test.");
                    waitFrame.pack();
                }
            });

        }

        /**
         * Left empty because this class's run replaces the polling loop that would call it.
         */
        protected void check(USBD s) {
        }

        /**
         * Gathers the device press count and error history, then builds the result message. The
         * failure text is chosen in order: unplugged first, then duplicate-message flooding, then
         * a count mismatch such as 9 presses with 9 down and 10 up events.
         */
        protected void stop(USBD s) throws USBDException, IOException {
            logcan(s);
            int microswitchPresses = USBDCommands.getButtonPressCount.run(s)
                    .intValue();
            USBDStatus status = USBDStatus.request.run(s);
            boolean flooding = status.errorHistory
                    .contains(USBDStatus.Error.DUPLICATE_CAN_MESSAGE);

            LeftBox p = new LeftBox(1);
            final String text;
            final List<TButton> buttons = new ArrayList<TButton>();
            buttons.add(TButton.OK);
            if ((countDown == 10) && (countUp == 10)
                    && (microswitchPresses == 10)) {
                p.add(new JLabel(
                        "<html><font color=green>The microswitch has passed the test.</font>"));
                text = "";
            } else {
                p
                        .add(new JLabel(
                                "<html><font color=red>Your microswitch has failed the test!</font>"));
                p.add(Box.createVerticalStrut(10));
                if (unplugged) {
                    text = "The TOVA microswitch is not plugged in: please plug in the microswitch and choose 'Retry' to check the microswitch. \n\n"
                            + "If your microswitch is plugged all the way in, please unplug and re-plug the microswitch. If it continues to fail, please contact TOVA technical support immediately to get a replacement microswitch .";
                } else if (flooding) {
                    text = "The TOVA microswitch is malfunctioning. Please contact TOVA technical support immediately for a replacement.";
                } else {
                    text = "There were "
                            + microswitchPresses
                            + " button presses counted ("
                            + countDown
                            + " down events, "
                            + countUp
                            + " up events), "
                            + "which is not the number you were supposed to press.\n\n"
                            + "If you think you might have miscounted your microswitch presses, you should "
                            + "re-test. Otherwise, if this test continues to fail, you should contact The TOVA Company to "
                            + "replace this microswitch IMMEDIATELY.";
                }
                p.add(NarrowOptionMessage
                        .get(text));
                buttons.add(new TButton("Retry", 'r'));
                buttons.add(new TButton("Send to Technical Support", 's'));
            }
            // The frame is shown first; the modal dialog is posted as a later event so it opens
            // after the frame is visible.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    HardwareUtils.this.setVisible(true);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            char ret = TOptionPane.showOptionDialog(p,
                                    "Results", buttons.toArray(new TButton[0]));
                            // Sending to technical support falls through to done with the failed
                            // result. Retry re-queues the test with invoke(10) and returns, so
                            // done is reported only once the user stops retrying.
                            if (ret == 's') {
                                TechSupportFrame.sendError(text, null);
                            } else if (ret == 'r') {
                                invoke(10);
                                return;
                            }
                            if (done != null) {
                                done.doneAction((countDown == 10)
                                        && (countUp == 10)
                                        && (microswitchPresses == 10));
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void run(USBD s) throws USBDException, IOException {
            start(s);
            // Each read waits up to 1100 ms. A null reply ends the loop and is taken to mean the
            // microswitch is unplugged.
            String line = s.readLine(1100);
            while ((line != null) && (!isCanceled())) {
                // Event lines split on spaces put the code in the fifth field: "220 - 2 - 01"
                // gives parts[4] = "01", a down event, and "02" is an up event. Other codes and
                // other lines are ignored.
                if (line.startsWith("220 - 2 - ")) {
                    String[] parts = line.split(" ");
                    if (parts[4].equals("01")) {
                        countDown++;
                    } else if (parts[4].equals("02")) {
                        countUp++;
                    }
                }
                line = s.readLine(1100);
            }
            if (line == null) {
                // We are unplugged.
                unplugged = true;
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    waitFrame.dispose();
                }
            });
            // The wait window is disposed before the result dialog that stop schedules.
            stop(s);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    HardwareUtils.this.setVisible(true);
                }
            });
        }
    }

    /**
     * Base for a device check: owns the wait window, the cancel flag and the timeout timer. It is
     * also the command queued on USBD, so its run is what the device queue executes. Subclasses
     * supply start, check and stop; their constructors run during this constructor, so initUI and
     * invoke run before subclass field initializers.
     */
    private abstract class USBDOperation implements USBDCommand {
        /**
         * Volatile because it is set from the Swing thread (button, key, window close, timer) and
         * read by the loop in run.
         */
        private volatile boolean cancelTest = false;
        protected final TFrame waitFrame = new TFrame();
        private Timer t;

        public USBDOperation() {
            this(10);
        }

        /**
         * Timeout is in seconds. The wait window is built, and the operation is shown and queued,
         * as soon as it is constructed; callers only need new.
         */
        protected USBDOperation(int timeout) {
            initWaitFrame();
            invoke(timeout);
        }

        /**
         * initUI runs before the End test button is added, so subclass content goes to the centre
         * or north and the button stays south.
         */
        protected void initWaitFrame() {
            waitFrame.setLayout(new BorderLayout(5, 5));
            initUI(waitFrame);
            JButton cancelButton = new JButton(new AbstractAction("End test") {
                public void actionPerformed(ActionEvent e) {
                    logger.debug("Cancel button canceled test.");
                    cancel();
                }
            });
            // Any key pressed while the End test button has focus cancels, which is what the
            // on-screen "press any key" text relies on.
            cancelButton.addKeyListener(new KeyListener() {

                public void keyPressed(KeyEvent evt) {
                    logger.debug("Key press canceled test.");
                    cancel();
                }

                public void keyReleased(KeyEvent evt) {
                }

                public void keyTyped(KeyEvent evt) {
                }
            });

            JPanel buttons = new JPanel();
            buttons.add(cancelButton);
            waitFrame.add(buttons, BorderLayout.SOUTH);

            waitFrame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });
            waitFrame.pack();
            waitFrame.setLocationRelativeTo(null);
        }

        /**
         * Creates a fresh one-shot timer that cancels after timeout × 1000 ms; for example 12
         * gives 12000 ms. The timer is only started in run, so waiting in the queue doesn't use up
         * the time. The wait window replaces this frame while the operation is queued.
         */
        protected void invoke(int timeout) {
            cancelTest = false;
            t = new Timer(timeout * 1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            });
            t.setRepeats(false);
            waitFrame.setVisible(true);
            HardwareUtils.this.setVisible(false);
            USBD.queue(new USBD.ExceptionHandler() {

                // On a lost connection the same cleanup run would do is done here instead: stop
                // the timer, drop the wait window and show this frame again, then report the
                // cause.
                @Override
                public void lostConnection(Exception cause) {
                    t.stop();
                    waitFrame.dispose();
                    HardwareUtils.this.setVisible(true);
                    new ErrorDialog(cause);
                }
            }, this);
        }

        protected void cancel() {
            cancelTest = true;
            // Stopping the timer keeps a later timeout from firing cancel again once the test has
            // ended.
            t.stop();
        }

        protected boolean isCanceled() {
            return cancelTest;
        }

        /**
         * The loop wakes every 200 ms, so a cancel takes effect within one delay plus one check.
         * After that, stop runs on this thread while the window changes go to the Swing thread.
         */
        public void run(USBD s) throws USBDException, IOException {
            t.start();
            start(s);
            while (!isCanceled()) {
                USBD.delay(200);
                check(s);
            }

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    waitFrame.dispose();
                }
            });
            stop(s);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    HardwareUtils.this.setVisible(true);
                }
            });
        }

        protected void initUI(Container c) {
            c
                    .add(
                            new JLabel(
                                    "<html>Test is being performed. Please wait, or press any key to cancel the test."),
                            BorderLayout.CENTER);
        }

        protected abstract void start(USBD s) throws USBDException, IOException;

        protected abstract void check(USBD s) throws USBDException, IOException;

        protected abstract void stop(USBD s) throws USBDException, IOException;
    }
    
    /**
     * Holds the calibration run and stored data shared by the callbacks below and
     * cancelCalibration.
     */
    private final CalibrateMonitor calibrate = new CalibrateMonitor();

    /**
     * Reloads the stored "EAV" calibration, discarding any result that was not accepted.
     */
    protected void cancelCalibration() {
        calibrate.loadCalibration("EAV");
    }

    /**
     * When newData is false the results dialog is given no callbacks. When it is true, the first
     * callback reloads the stored calibration. The second shows the calibration instructions: 'o'
     * runs a new calibration, whose completion calls back here with the new data so the user can
     * review it again; any other answer reloads the stored calibration.
     */
    protected final void showCalibration(MonitorCalibration calibration,
            boolean newData) {
        if (!newData) {
            new CalibrationResultsDialog(this, calibration, null, null, null);
        } else {
            new CalibrationResultsDialog(this, calibration, "EAV",
                    new Runnable() {
                        public void run() {
                            cancelCalibration();
                        }
                    }, new Runnable() {
                        public void run() {
                            char result = CalibrateMonitor
                                    .displayCalibrationInstructions(HardwareUtils.this);
                            if (result == 'o') {
                                calibrate.runCalibration(ErrorDialog
                                        .usbdHandler("Calibration failed."),
                                        new Runnable() {
                                            public void run() {
                                                showCalibration(calibrate
                                                        .getCalibration(), true);
                                            }
                                        });
                            } else {
                                cancelCalibration();
                            }
                        }
                    });
        }
    }
}
