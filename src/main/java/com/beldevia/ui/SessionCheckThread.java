/*
 * Background thread that asks the device whether a session can be retrieved. SESSION_RETRIEVED
 * refreshes the frame's device info panel, and any other result shows a no-session message on the
 * event thread. A missing device is ignored silently; any other exception opens an
 * ExceptionDialog.
 */
package com.beldevia.ui;

import com.beldevia.usbd.CheckForSession;
import com.beldevia.usbd.USBDDeviceMissingException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

final class SessionCheckThread extends Thread {
    final CheckUSBDeviceFrame frame;

    SessionCheckThread(final CheckUSBDeviceFrame frame, final String name) {
        super(name);
        this.frame = frame;
    }

    public void run() {
        try {
            switch (CheckForSession.checkUSBD()) {
            case SESSION_RETRIEVED:
                frame.devInfoPanel.refresh();
                break;
            default:
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(null, "No test session was found.",
                                "No Session Found", JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            }
        } catch (USBDDeviceMissingException e) {
        } catch (Exception ex) {
            new ExceptionDialog(ex);
        }
    }
}
