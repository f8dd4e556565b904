/*
 * Drives monitor calibration with an attached USBD device and keeps the last outcome: a success
 * flag and the MonitorCalibration built from the samples. runCalibration queues a RunCalibration
 * command whose run method shows a progress frame, optionally holds a logo screen for the
 * configured warm-up, then sends calibrate and polls the device, turning comma-separated integers
 * into samples until MonitorCalibration stops asking for more data. Swing work goes to the event
 * thread through invokeLater, and the progress frame's visibility is how a Cancel click or key
 * press reaches the device loop.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDBadCommandException;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDScreenTypes;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.usbd.USBDThread;
import com.beldevia.util.MonitorCalibration;
import com.beldevia.util.MonitorCalibration.Result;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CalibrateMonitor {
    
    // Number of consecutive empty polls after which the device is considered lost
    private static final int SAMPLE_TIMEOUT = 20;
    
    /**
     * Puts the HTML instructions beside the example image and returns whatever
     * TOptionPane.showConfirmDialog returns.
     */
    public static char displayCalibrationInstructions(Window parent) {
        StringBuilder message = new StringBuilder("<html>");
        message.append("After you select 'OK', the T.O.V.A. will display the pre-calibration alignment image.");
        message.append("<br>When this image is on your screen, you should:<br>");
        message.append("<br>1. Place the back of the T.O.V.A. microswitch against your display in the on-screen rectangle, as illustrated in this picture.");
        message.append("<br>2. Press the button to begin the 10 - 30 second calibration sequence.");
        message.append("<br>3. Do not move the microswitch during the calibration process.");
        
        JPanel p = new JPanel(new BorderLayout(10, 10));
        ImagePanel img = new ImagePanel(CalibrateMonitor.class.getResource("calibration-example.jpg"));
        p.add(img, BorderLayout.CENTER);
        p.add(new JLabel(message.toString()), BorderLayout.EAST);

        return TOptionPane.showConfirmDialog(parent, p, "Calibrating Your Display", Dialog.ModalityType.DOCUMENT_MODAL);
    } 
    
    /**
     * Written by RunCalibration.run; set true before sampling and cleared on cancel, device error,
     * bad command, exception, timeout or any result other than GOOD.
     */
    private boolean stepSucceeded = false;
    public boolean lastCalibrationSucceeded() {
        return stepSucceeded;
    }
    
    /**
     * Stays null until a run finishes sampling or loadCalibration is called; a cancel or
     * hardware-error exit leaves the previous value in place.
     */
    private MonitorCalibration calibrationData = null;
    public MonitorCalibration getCalibration() {
        return calibrationData;
    }
    
    public void loadCalibration(String which) {
        calibrationData = new MonitorCalibration(SystemPrefs.get().getCalibration(which));
    }

    class RunCalibration implements USBDCommand {
        
        /**
         * Null when queued through the USBD.queue overload, in which case a board reset skips the
         * thread reset.
         */
        private USBDThread usbdThread;
        private Runnable completion;
        
        public RunCalibration(USBDThread thread, Runnable completion) {
            this.usbdThread = thread;
            this.completion = completion;
        }
        
        public void run(final USBD device) throws USBDException, IOException {
            final TFrame calibrationFrame = new TFrame("Calibrating Monitor");
            // Seconds become milliseconds, e.g. 5 gives 5000; zero skips both the logo screen and
            // the delay.
            final int warmupTime = SystemPrefs.get().getWarmupSeconds() * 1000;
            
            final JLabel message = new JLabel("Monitor warming up...");
            calibrationFrame.add(message, BorderLayout.CENTER);
            JPanel buttons = new JPanel();
            final JButton btn;
            buttons.add(btn = new JButton(new DisposeAction(calibrationFrame, "Cancel")));
            calibrationFrame.add(buttons, BorderLayout.SOUTH);

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    calibrationFrame.pack();
                    calibrationFrame.setLocationRelativeTo(null);
                    calibrationFrame.setVisible(true);
                }
            });

            if (warmupTime > 0) {
                USBDScreenTypes.TOVA_LOGO_SCREEN_TYPE.run(device);
            }
            USBDCommands.video_on.run(device);

            // Keep the logo up for the warm-up period
            if (warmupTime > 0) {
                USBD.delay(warmupTime);                
                // Visibility is checked only after the full delay, so a cancel during warm-up
                // takes effect once the delay ends.
                if (!calibrationFrame.isVisible()) {
                    USBDCommands.video_off.run(device);
                    stepSucceeded = false;
                    return; // calibrationFrame was disposed via its 'Cancel' button
                }
            }

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    message.setText("<html><center>Hold up the back of the microswitch to the screen being calibrated and press the microswitch.<br><br>Press any key to cancel.");

                    message.setPreferredSize(new Dimension(250, 100));
                    // A key pressed while the Cancel button has focus disposes the frame, which
                    // the polling loop then detects.
                    btn.addKeyListener(new KeyAdapter() {
                        public void keyPressed(KeyEvent e) {
                            calibrationFrame.dispose();
                        }
                    });
                    
                    calibrationFrame.pack();
                    calibrationFrame.setLocationRelativeTo(null);
                }
            });
            stepSucceeded = true; // just for now!
            
            try {
                List<Double> samples = new ArrayList<Double>();
                // mc is rebuilt from the whole samples list after each parsed value, and the loop
                // condition reads its result.
                MonitorCalibration mc = new MonitorCalibration(samples);
                final StringBuilder input = new StringBuilder();

                System.gc();
                USBDCommands.calibrate.run(device);
                
                boolean started = false;
                int timeout = 0;
                
                while (mc.getCurrentResult() == Result.MORE_DATA) {
                    USBD.pause();
                    
                    if (!calibrationFrame.isVisible()) {
                        // calibrationFrame was disposed via its 'Cancel' button
                        USBDCommands.stop.run(device);
                        stepSucceeded = false;
                        return;
                    }
                    
                    final String nums = device.poll();
                    if (nums == null) {
                        // Empty polls count only after the first data arrives, and any data resets
                        // the count; before that the loop waits until a cancel or a result.
                        if (started && ++timeout == SAMPLE_TIMEOUT) {
                            break;
                        }
                    } else {
                        started = true;
                        timeout = 0;
                        // Input accumulates across polls, so a number split between two polls is
                        // parsed once its separator arrives.
                        input.append(nums);
                        if (input.indexOf("Error:") >= 0) {
                            stepSucceeded = false;
                            USBDStatus status = USBDStatus.request.run(device);
                            // With reported hardware errors this path shows them, disposes the
                            // frame and returns without sending stop or storing mc.
                            if (!status.errors.isEmpty()) {
                                final StringBuffer b = new StringBuffer("Hardware errors:");
                                for(USBDStatus.Error e : status.errors) {
                                    b.append(" ").append(e.name());
                                }
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        new ErrorDialog(b.toString());
                                        calibrationFrame.dispose();
                                    }
                                });
                                return;
                            }

                            // Without listed errors the raw text is shown; since mc is unchanged
                            // and still MORE_DATA, the break also leads to the "interrupted"
                            // message.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    new ErrorDialog(input.toString());
                                }
                            });
                            break;
                        } else {
                            int end;
                            // Only separator-terminated values are consumed: "16667, 16670, 166"
                            // adds 0.016667 and 0.01667 and leaves "166" buffered.
                            while((end = input.indexOf(", ")) >= 0) {
                                // A non-integer chunk throws NumberFormatException, which the
                                // generic catch handles by disposing the frame and rethrowing.
                                samples.add(Integer.parseInt(input.substring(0, end))/1000000.0);
                                mc = new MonitorCalibration(samples);
                                input.delete(0, end + 2);
                            }
                        }
                    }
                } // while (mc.getCurrentResult() == Result.MORE_DATA)

                // Reached after a normal finish, a timeout or an unlisted device error.
                USBDCommands.stop.run(device);
                
                if (timeout == SAMPLE_TIMEOUT || mc.getCurrentResult() != Result.GOOD) {
                    stepSucceeded = false;
                }
                if (mc.getCurrentResult() == Result.MORE_DATA) { // If the while loop bailed early, everything is bad!
                    if (timeout == SAMPLE_TIMEOUT) {
                        showMessage("Lost communication with device. Was it reset?");
                    } else {
                        showMessage("Monitor calibration was interrupted.");
                    }
                }
                
                // Stored even on failure, so callers should check lastCalibrationSucceeded before
                // trusting getCalibration.
                calibrationData = mc;
            } catch (USBDBadCommandException e) {
                showMessage("Board was reset, calibration data was lost. Please recalibrate and re-administer the test.");
                // Resets the owning thread when one was given; a failure there is reported, not
                // rethrown.
                if (usbdThread != null) {
                    try {
                        usbdThread.reset();
                    } catch (Exception e2) {
                        showException("Can't close device.", e2);
                    }
                }
                stepSucceeded = false;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        calibrationFrame.dispose();
                    }
                });
                return;
            } catch (Exception e) {
                stepSucceeded = false;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        calibrationFrame.dispose();
                    }
                });
                // Rethrown to the caller of run after the frame is scheduled for disposal.
                throw e;
            }
            
            // The completion runs only on this path, after sampling ended, even if it failed;
            // cancel, hardware-error and exception exits skip it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    calibrationFrame.dispose();
                    if (completion != null) {
                        completion.run();
                    }
                }
            });
        }        
    }

    /**
     * Queues through USBD's shared queue with the given handler; no thread is kept for a reset.
     */
    public void runCalibration(USBD.ExceptionHandler handler, Runnable done) {
        USBD.queue(handler, new RunCalibration(null, done));
    }

    /**
     * Queues on the given thread and keeps it so a bad-command reply can reset it.
     */
    public void runCalibration(USBDThread usbd, Runnable done) {
        usbd.queue(new RunCalibration(usbd, done));
    }

    /**
     * Posted to the event thread so device code can call it; the dialog has no parent window.
     */
    private static void showMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(null, message);
            }
        });
    }
    
    static void showException(final String message, final Exception ex) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new ErrorDialog(ex, message);
            }
        });
    }
}
