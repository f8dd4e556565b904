/*
 * Builds a hardware check window: a column of buttons beside a DeviceInfoPanel, where each test
 * button constructs a USBDOperation subclass. Constructing an operation shows its wait window,
 * hides this frame and queues the operation itself with USBD, so creating the object is all it
 * takes to start a test. When the queued operation runs, it starts its timeout, calls start once,
 * then calls check repeatedly until cancel is called by the timeout, the cancel button, a key
 * press or check itself. It then disposes the wait window, calls stop and shows this frame again.
 * Subclasses supply start, check and stop, and may change initUI and the timeout.
 */
package com.beldevia.ui;

import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDScreenTypes;
import com.beldevia.util.UpdateFirmwareThread;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/*
 * Displays a list of connected USBD's and allows the user to
 * perform some exercises such as turning the video / audio on and off.
 */
public class CheckUSBDeviceFrame extends TFrame {
    
    /**
     * Shared by the test operations, which log a debug line when a key or the cancel button ends a
     * test.
     */
    private static final Logger logger = Logger.getLogger(CheckUSBDeviceFrame.class);
    
    public CheckUSBDeviceFrame() {
        super("Check T.O.V.A. Hardware");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // A horizontal box layout puts the children side by side in the order they are added, so
        // the button column sits to the left of the device information panel.
        setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
        
        //create a vertical panel for all the buttons
        Box allButtonsPanel = Box.createVerticalBox();
        add(allButtonsPanel);
        
        // Start with a vertical box so the first panel doesn't look weird.
        Box buttonPanel = new Box(BoxLayout.Y_AXIS);
        // The test button panel is handed to DeviceInfoPanel here, before any buttons exist, and
        // is also placed in the button column further down.
        final DeviceInfoPanel devInfoPanel = new DeviceInfoPanel(buttonPanel, this, 15);
        devInfoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(devInfoPanel);
        
        //add a button to refresh the device info
        addFill(allButtonsPanel, KeyEvent.VK_R, new AbstractAction("Refresh") {
            public void actionPerformed(ActionEvent e) {
                devInfoPanel.refresh();
            }
        });
        
        addFill(allButtonsPanel, KeyEvent.VK_D, new SingletonFrame("Device Commands", DeviceTerminal.class));
        addFill(allButtonsPanel, KeyEvent.VK_U, new AbstractAction("Update Firmware") {
            public void actionPerformed(ActionEvent e) {
                FileDialog fd = new FileDialog(CheckUSBDeviceFrame.this, "Open Firmware Image", FileDialog.LOAD);
                fd.setVisible(true);
                String name = fd.getFile();
                // FileDialog is modal, so setVisible returns only once the dialog closes; getFile
                // is null when the user cancels, which ends the action with nothing started.
                if (name == null) {
                    return;
                }
                // The chosen directory and name are joined and turned into a file URL, the form
                // UpdateFirmwareThread takes; the update then runs on its own thread rather than
                // the event thread.
                File file = new File(fd.getDirectory(), name);
                try {
                    new UpdateFirmwareThread(file.toURI().toURL()).start();
                } catch (MalformedURLException ex) {
                    // The checked MalformedURLException from toURL is shown in an ExceptionDialog
                    // instead of leaving the listener.
                    new ExceptionDialog(ex);
                }
            }
        });
        JButton b;

        //add a help button
        allButtonsPanel.add(b = getHelpButton());
        // The help button gets the same 0x7fff (32767) maximum size and centred alignment that
        // addFill gives, so it stretches to the column width like the other buttons.
        b.setMaximumSize(new Dimension(0x7fff, 0x7fff));
        b.setAlignmentX(0.5F);

        //add the panel for the TestXXX buttons
        allButtonsPanel.add(buttonPanel);
        addFill(buttonPanel, KeyEvent.VK_M, new AbstractAction("Monitor Calibration") {
            public void actionPerformed(ActionEvent e) {
                new TestCalibration();
            }
        });
        addFill(buttonPanel, KeyEvent.VK_C, new AbstractAction("Check Microswitch") {
            public void actionPerformed(ActionEvent e) {
                    new TestMicroswitch();
            }
        });
        addFill(buttonPanel, KeyEvent.VK_V, new AbstractAction("Check Video Switch") {
            public void actionPerformed(ActionEvent e) {
                new TestVideo();
            }
        });
        addFill(buttonPanel, KeyEvent.VK_A, new AbstractAction("Check Audio Switch") {
            public void actionPerformed(ActionEvent e) {
                new TestAudio();
            }
        });
        addFill(buttonPanel, KeyEvent.VK_S, new AbstractAction("Check for Session") {
            public void actionPerformed(ActionEvent e) {
                // The session check runs on a separate thread named check-for-session, so the
                // event thread is not held while USBDSessionFrame.checkUSBD works; exceptions
                // other than a missing device are reported in an ExceptionDialog.
                new Thread("check-for-session") {
                    public void run() {
                        try {
                            USBDSessionFrame.checkUSBD();
                        } catch (USBDDeviceMissingException ex) {
                            // No device attached; nothing to check.
                        } catch (Exception ex) {
                            new ExceptionDialog(ex);
                        }
                    }
                }.start();
            }
        });
        addFill(buttonPanel, KeyEvent.VK_J, new AbstractAction("Reject Session") {
            public void actionPerformed(ActionEvent e) {
                // Clearing the session is queued with USBD rather than run here; failures go to
                // the handler from ExceptionDialog.usbdHandler, carrying the given message.
                USBD.queue(ExceptionDialog.usbdHandler("Failed to reject session."), 
                        USBDCommands.clearSession);
            }
        });
        // pack runs after every button exists so the frame is sized to fit all of them; the frame
        // is then centred on screen and shown.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    /**
     * Creates a button for the action with the given keyboard mnemonic and adds it to the
     * container. The large maximum size lets a BoxLayout stretch the button to the full width of
     * its column, and the 0.5 alignment centres it.
     */
    private static void addFill(Container container, int mnemonic, Action action) {
        JButton b = new JButton(action);
        b.setAlignmentX(0.5F);
        b.setMaximumSize(new Dimension(32767, 32767));
        b.setMnemonic(mnemonic);
        container.add(b);
    }
    
    /**
     * Base of each device test. The constructor does all of the setup at once: it creates the
     * timeout timer, builds the wait window through initUI, hides this frame and queues the
     * operation with USBD. As a result, anything a subclass's initUI needs must be set inside
     * initUI itself, as TestCalibration shows.
     */
    abstract class USBDOperation implements USBDCommand {
        /**
         * Set by cancel from the Swing timer or a key or button listener, and read by the loop in
         * run; volatile makes that write visible to whichever thread runs the loop.
         */
        private volatile boolean cancelTest = false;
        private final TFrame waitFrame = new TFrame();
        /**
         * One-shot timer that calls cancel when the timeout elapses; it is started only in run, so
         * the timeout counts from when the queued operation begins, not from construction.
         */
        private final Timer t;
        
        public USBDOperation() {
            // The default timeout is ten seconds.
            this(10);
        }
        
        protected USBDOperation(int timeout) {
            // Swing Timer delays are in milliseconds, so a timeout of 10 gives 10 * 1000 = 10000.
            t = new Timer(timeout * 1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            });
            t.setRepeats(false);
            // initUI is called from this constructor, so a subclass override runs before that
            // subclass's own field initializers and constructor body.
            initUI(waitFrame);
                
            JButton cancelButton = new JButton(new AbstractAction("Cancel test") {
                public void actionPerformed(ActionEvent e) {
                    logger.debug("Cancel button canceled test.");
                    cancel();
                }
            });
            // Any key pressed while the cancel button has focus ends the test, which matches the
            // "press any key" wait message.
            cancelButton.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent evt) {
                    logger.debug("Key press canceled test.");
                    cancel();
                }
                public void keyReleased(KeyEvent evt) { }
                public void keyTyped(KeyEvent evt) { }
            });
            waitFrame.add(cancelButton, BorderLayout.SOUTH);
            waitFrame.pack();
            waitFrame.setLocationRelativeTo(null);
            waitFrame.setVisible(true);
            
            // Hide main window (like a modal dialog).
            CheckUSBDeviceFrame.this.setVisible(false);
            
            // Make sure the test is run.
            USBD.queue(new USBD.ExceptionHandler() {
                @Override
                public void lostConnection(Exception cause) {
                    cancel();
                    waitFrame.dispose();
                    CheckUSBDeviceFrame.this.setVisible(true);
                    new ExceptionDialog(cause);
                }
            }, this);
        }
        
        /**
         * Repacks and recentres the wait window after its content changes size; TestMicroswitch
         * calls it after each label update.
         */
        protected void pack() {
            waitFrame.pack();
            waitFrame.setLocationRelativeTo(null);
        }
        
        /**
         * Stopping the timer keeps a cancel from the button or a key from being followed by a
         * second one when the timeout fires; overrides must call super so the flag gets set.
         */
        protected void cancel() {
            cancelTest = true;
            t.stop();
        }
        
        protected boolean isCanceled() {
            return cancelTest;
        }
        
        @Override
        public void run(USBD device) throws USBDException, IOException {
            // The timeout starts before start is sent, so a device that never reaches a stop
            // condition still ends the test once the timer fires.
            t.start();
            start(device);
            // Between checks the loop waits with USBD.delay(200); when check calls cancel, the
            // loop ends after that pass.
            while (!isCanceled()) {
                USBD.delay(200);
                check(device);
            }
            // Disposal of the wait window is queued before stop runs, and showing this frame is
            // queued only after stop returns.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    waitFrame.dispose();
                }
            });
            stop(device);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    CheckUSBDeviceFrame.this.setVisible(true);
                }
            });
        }
        
        /**
         * Default wait text in the CENTER region; overrides may replace it, or add to it by
         * calling super as TestCalibration does.
         */
        protected void initUI(Container c) {
            c.add(new JLabel("<html>Test is being performed. Please wait, or press any key to cancel the test."),
                    BorderLayout.CENTER);
        }
        
        protected abstract void start(USBD device) throws USBDException, IOException;
        protected abstract void check(USBD device) throws USBDException, IOException;
        protected abstract void stop(USBD device) throws USBDException, IOException;
    }
    
    /**
     * Counts microswitch presses. start resets the device's count, and check reads it and updates
     * the label only when the value changes. A separate one-second Swing timer keeps the
     * elapsed-seconds display moving.
     */
    class TestMicroswitch extends USBDOperation {
        TestMicroswitch() {}
        
        /**
         * timerLabel, microswitchPresses and update have no initializers, so what initUI assigns
         * to them during the base constructor is not overwritten afterwards.
         */
        private JLabel timerLabel;
        private int microswitchPresses;
        private final long start = System.currentTimeMillis();
        private Timer update;
        
        private void updateLabel(int presses) {
            this.microswitchPresses = presses;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Elapsed whole seconds; for example, 3700 ms since creation gives 3700 / 1000
                    // = 3.
                    long current = (System.currentTimeMillis() - start) / 1000L;
                    timerLabel.setText("<html>" + current + " seconds<br>" +
                            "Microswitch Presses: " + microswitchPresses + "/10");
                    pack();
                }
            });
        }
        
        @Override
        protected void initUI(Container c) {
            c.add(new JLabel("<html>The Microswitch test is being performed. " +
                    "Please press the microswitch ten times in the next ten " +
                    "seconds, or press any key to stop the test."), BorderLayout.NORTH);
            timerLabel = new JLabel("", SwingConstants.CENTER);
            c.add(timerLabel, BorderLayout.CENTER);
            updateLabel(0);
            // Repeats every second until cancel or stop stops it, redrawing the label with the
            // last known count.
            update = new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateLabel(microswitchPresses);
                }
            });
            update.start();
        }

        @Override
        protected void cancel() {
            super.cancel();
            // The label timer is stopped together with the test.
            update.stop();
        }

        @Override
        protected void start(USBD device) throws USBDException,
                IOException {
            USBDCommands.resetButtonPressCount.run(device);
        }

        @Override
        protected void check(USBD device) throws USBDException,
                IOException {
            int presses = USBDCommands.getButtonPressCount.run(device);
            // The label is refreshed only when the device count differs from the last value shown.
            if (presses != microswitchPresses) {
                updateLabel(presses);
            }
        }

        @Override
        protected void stop(USBD device) throws USBDException, IOException {
            update.stop();
            // The count is read once more after the loop, so presses made during the last delay
            // are included in the result.
            final int microswitchPresses = USBDCommands.getButtonPressCount.run(device);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(null, "Button Presses: " + microswitchPresses + "/10.", 
                            "Microswitch Test Results", JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }
    }
    
    /**
     * Sends calibrate and collects the numbers the device outputs until 10 zero values or 20
     * nonzero values arrive, or 30 seconds pass. It then shows every value along with the good and
     * bad counts.
     */
    class TestCalibration extends USBDOperation {
        StringBuilder input;
        List<Integer> responses;
        /**
         * good counts nonzero responses and bad counts zero responses.
         */
        int good, bad;
        
        public TestCalibration() {
            super(30);
        }

        @Override
        protected void initUI(Container c) {
            // Assigned here because the base constructor queues this test before field
            // initializers would run.
            input = new StringBuilder();
            responses = new ArrayList<Integer>();
            super.initUI(c);
        }

        @Override
        protected void start(USBD device) throws USBDException,
                IOException {
            USBDCommands.calibrate.run(device);
        }

        @Override
        protected void check(USBD device) throws USBDException,
                IOException {
            // A poll can end in the middle of a number, so text is appended to input and only
            // pieces terminated by ", " are parsed; the rest waits for the next poll. For example,
            // "120, 0, 13" adds 120 as good and 0 as bad, and leaves "13" in the buffer.
            String nums = device.poll();
            if (nums == null) {
                return;
            }
            input.append(nums);
            int end;
            while ((end = input.indexOf(", ")) >= 0) {
                int us = Integer.parseInt(input.substring(0, end));
                if (us == 0) {
                    bad++;
                } else {
                    good++;
                }
                responses.add(us);
                // Removes the parsed number together with its two-character separator.
                input.delete(0, end + 2);
            }
            // Either limit ends the test through cancel, so run leaves its loop after this pass.
            if (bad >= 10 || good >= 20) {
                cancel();
            }
        }

        @Override
        protected void stop(USBD device) throws USBDException, IOException {
            // Remove possible leftover data from output buffer.
            device.poll();
            // The stop command is sent only after the buffer has been drained.
            USBDCommands.stop.run(device);
            // For example, responses 120 and 0 give "120, 0, 1 good samples, 1 bad samples."
            final StringBuffer msg = new StringBuffer();
            for (Integer us : responses) {
                msg.append(us).append(", ");
            }
            msg.append(good).append(" good samples, ").append(bad).append(" bad samples.");
            
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(null, 
                            NarrowOptionMessage.get(msg.toString()),
                            "Calibration Results (microseconds)", JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }
    }
    
    /**
     * Turns video on with the logo screen type and waits for a microswitch press, the timeout or a
     * cancel, then turns video off.
     */
    class TestVideo extends USBDOperation {
        TestVideo () {
        }

        @Override
        protected void start(USBD device) throws USBDException,
                IOException {
            USBDCommands.video_on.run(device);
            USBDScreenTypes.TOVA_LOGO_SCREEN_TYPE.run(device);
            // The count is reset last, so only presses made while the screen is up end the test.
            USBDCommands.resetButtonPressCount.run(device);
        }

        @Override
        protected void check(USBD device) throws USBDException,
                IOException {
            // Any button press should close the TFrame that is 
            // used to gather input (without a keyboard) 
            // from the user.
            if (USBDCommands.getButtonPressCount.run(device) > 0) {
                cancel();
            }
        }

        @Override
        protected void stop(USBD device) throws USBDException, IOException {
            USBDCommands.video_off.run(device);
        }
    }
    
    /**
     * Plays toneTarget and turns amux on, ends on the first microswitch press, the timeout or a
     * cancel, then turns amux off and sends toneOff.
     */
    class TestAudio extends USBDOperation {
        TestAudio () {
        }

        @Override
        protected void start(USBD device) throws USBDException,
                IOException {
            USBDCommands.toneTarget.run(device);
            USBDCommands.amux_on.run(device);
            USBDCommands.resetButtonPressCount.run(device);
        }

        @Override
        protected void check(USBD device) throws USBDException,
                IOException {
            // Any button press should close the TFrame that is 
            // used to gather input (without a keyboard) 
            // from the user.
            if (USBDCommands.getButtonPressCount.run(device) > 0) {
                cancel();
            }
        }

        @Override
        protected void stop(USBD device) throws USBDException, IOException {
            // Teardown undoes start in reverse order.
            USBDCommands.amux_off.run(device);
            USBDCommands.toneOff.run(device);
        }
    }
}
