/*
 * Prepares a PTE (practice test) session and then closes the program so the machine can restart
 * into it. launch queues a session on USBD. When the queue runs it, run checks for a session still
 * held on the device and, for real tests, for credits. It then applies the last PTE calibration
 * and writes a practice session and a new session under a progress dialog, before calling
 * prepareAndReboot. If the device connection is lost and ignoreDetached is set, the exception
 * handler skips the device work and calls prepareAndReboot directly. prepareAndReboot readies the
 * operating system, then queues the close callback and the exit on the Swing event thread.
 */
package com.beldevia.util;

import com.beldevia.data.LaunchSettings;
import com.beldevia.data.Prefs;
import com.beldevia.data.TestInfo;
import com.beldevia.ui.ExceptionDialog;
import com.beldevia.ui.RetrieveSession;
import com.beldevia.ui.ServiceConnectDialog;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;

import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/** Prepares the USB device and the system for a PTE session, then reboots into it. */
public class PTESession implements USBDCommand {

    private static final Logger logger = Logger.getLogger(PTESession.class);

    private Window parent = null;

    private LaunchSettings settings = null;

    private Runnable closeEvent = null;

    /**
     * Test being launched; its format decides whether credits are checked.
     */
    private TestInfo test = null;

    /**
     * ignoreDetached decides what a lost device connection means: true continues to the system
     * reboot without device preparation, false reports the failure.
     */
    public static void launch(Window parent, LaunchSettings settings, TestInfo test,
            Runnable closeEvent, final boolean ignoreDetached) {
        final PTESession session = new PTESession(parent, settings, test, closeEvent);
        USBD.queue(new USBD.ExceptionHandler() {

            @Override
            public void lostConnection(Exception cause) {
                if (ignoreDetached) {
                    session.prepareAndReboot();
                } else {
                    new ExceptionDialog(cause,
                        "Failed to prepare T.O.V.A. USB device for PTE test.", true);
                }
            }
        }, session);
    }

    private PTESession(Window parent, LaunchSettings settings, TestInfo test, Runnable closeEvent) {
        this.parent = parent;
        this.settings = settings;
        this.test = test;
        this.closeEvent = closeEvent;
    }

    @Override
    public void run(USBD device) throws USBDException, IOException {

        logger.info("Preparing PTE session");

        // A non-null result is taken to mean the user kept the existing session on the device, so
        // nothing is written and no reboot happens.
        if (RetrieveSession.warnUserOfSession.run(device) != null) {
            // session stays on the USB device.
            logger.info("Session remains on USBD. PTE session canceled.");
            return;
        }
        // Only a format above zero counts as a real test; a format of zero or below skips the
        // credit check.
        boolean isRealTest = test.getFormat() > 0;
        // The short-circuit means the credit count is only read from the device for real tests;
        // zero or negative credits abort.
        if (isRealTest && USBDCommands.credit.run(device) <= 0) {
            parent.dispose();
            JOptionPane.showMessageDialog(parent, "Not enough credits to take a test!");
            return;
        }

        logger.info("Preparing USB device for testing...");
        ProgressDialog p = new ProgressDialog(parent, "Preparing PTE",
                Dialog.ModalityType.DOCUMENT_MODAL);
        p.setNote("Preparing T.O.V.A. USB device for practice test...");
        // The bar moves 1, 50 and 100 out of 100, one mark per stage.
        p.setMaximum(100);
        p.activate();
        p.setProgress(1);

        // The finally block closes the dialog on every exit from this block, including a cancel
        // return or a thrown device exception.
        try {
        // apply the last PTE calibration, if there is one
        List<Double> calibration = Prefs.getPrefs().getLastCalibration("PTE");
        // An empty calibration list leaves the device's current calibration untouched.
        if (calibration.size() > 0) {
            USBDCommands.setCalibration(calibration).run(device);
        }

        USBDCommands.newPracticeSession(test).run(device);
        // Cancel is only polled between commands, so a running command always finishes; returning
        // here also skips the reboot.
        if (p.isCanceled()) {
            return;
        }

        p.setProgress(50);
        p.setNote("Preparing the T.O.V.A. device for testing...");

        USBDCommands.newSession(test, true).run(device);
        if (p.isCanceled()) {
            return;
        }
        p.setProgress(100);
        } finally {
            p.done();
        }

        // Reached only when both commands completed without a cancel.
        prepareAndReboot();
    }

    /**
     * Returning early, as on a failed PREPARE call or a launchctl error, leaves the program
     * running. Every other path ends in exit.
     */
    final void prepareAndReboot() {
        // prepare the PTE mode on the system and reboot
        if (Platform.isWindows()) {
            // Preselect test-mode boot from next boot
            if (!settings.isBootCD()) {
                logger.info("Preparing system to boot to PTE");
                ServiceConnectDialog callService =
                    new ServiceConnectDialog(parent, "PREPARE", "Preparing for Test mode...", true);
                if (!callService.succeeded()) {
                    return;
                }
            }

            // Reboot-later skips the REBOOT call but still exits below, so the system is prepared
            // yet left running.
            if (!settings.isRebootLater()) {
                logger.info("Reboot system");
                new ServiceConnectDialog(parent, "REBOOT", "Rebooting to Test mode...", true);
            }
        } else if (Platform.isMac()) {
            if (!settings.isRebootLater()) {
                logger.info("Reboot system");

                // tell launchd to load the RebootTOVA task
                // see TOVA.app/Contents/Resources/com.beldevia.RebootTOVA.plist
                String[] loadargs =
                        { "launchctl", "load",
                                "/Applications/TOVA/TOVA.app/Contents/Resources/"
                                        + "com.beldevia.RebootTOVA.plist" };
                try {
                    Process p = Runtime.getRuntime().exec(loadargs);
                    // waitFor blocks the calling thread until launchctl ends; its exit code is
                    // only printed, not checked.
                    int ret = p.waitFor();
                    System.err.println("launchctl returned " + ret);
                } catch (Exception e) {
                    new ExceptionDialog(e);
                    return;
                }
            }
        }

        // invokeLater runs tasks in the order queued, so the close callback runs before the exit
        // task below.
        if (closeEvent != null) {
            SwingUtilities.invokeLater(closeEvent);
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                System.exit(0);
            }
        });
    }
}
