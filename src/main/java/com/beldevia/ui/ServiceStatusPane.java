/*
 * Shows the state of the Windows service in a status tab and offers the actions that suit that
 * state. The pane registers itself as an observer of the shared ServiceMonitor and asks it to
 * recheck, both in the constructor and on each refresh. When the monitor notifies its observers,
 * update reads the current state and picks a message and which buttons to show. It sets the pane's
 * overall status directly, then hands the text and button changes to the Swing event thread.
 */
package com.beldevia.ui;

import com.beldevia.util.FileUtility;
import com.beldevia.util.ServiceMonitor;
import com.beldevia.util.StatusCondition;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Displays the status of the Windows service
 *
 */
public class ServiceStatusPane extends StatusPane {
    private final static Logger logger = Logger.getLogger(ServiceStatusPane.class);
    private final JButton startBtn = new JButton();
    private final JButton viewBtn = new JButton();
    /**
     * Unlike the other two buttons this one is created with its action in the constructor, so it
     * is final without an initializer.
     */
    private final JButton sendTSRBtn;
    private final JPanel statusButtons = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private final ServiceMonitor service = ServiceMonitor.getService();

    /**
     * The observer is registered before refresh runs, so the notification from the first check
     * reaches update.
     */
    public ServiceStatusPane() {
        super("Service", PreferencesFrame.AdvPanes.SERVICE.toString());

        // get notified when the service status changes
        service.addObserver(this);

        // Overrides the 400x100 size set by StatusLabel, giving room for the longer
        // multi-paragraph messages below.
        statusText.setPreferredSize(new Dimension(400, 250));
        // StatusLabel centers its text by default; left alignment reads better for paragraphs.
        statusText.setHorizontalAlignment(SwingConstants.LEFT);

        /**
         * Buttons for StatusPane
         */
        mainPanel.add(statusButtons, BorderLayout.SOUTH);

        /**
         * Button to start the service (only shown when needed)
         */
        startBtn.setAction(new AbstractAction("Start service") {
            @Override
            public void actionPerformed(ActionEvent event) {
                ServiceMonitor.startService();
            }
        });
        startBtn.setToolTipText("Start the T.O.V.A. service (requires Administrator privileges)");
        startBtn.setMnemonic(KeyEvent.VK_V);
        statusButtons.add(startBtn);

        /**
         * Button to view Windows services console
         */
        viewBtn.setAction(new AbstractAction("View Windows services") {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                	FileUtility.runTool("view.bat","",false);
                } catch (Exception e) {
                    // Any failure to launch the tool is shown in an error dialog instead of
                    // escaping the button handler.
                    new ErrorDialog(e, "Failed to launch Services window.");
                }
            }
        });
        viewBtn.setToolTipText("View the Windows services console (requires Administrator privileges)");
        viewBtn.setMnemonic(KeyEvent.VK_W);
        statusButtons.add(viewBtn);

        /**
         * Button to report error to technical support (visible only when
         * there is a service problem)
         */
        sendTSRBtn = new JButton(new AbstractAction("Send to tech support") {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Sends whatever error the monitor last recorded, with no second argument.
                TechSupportFrame.sendError(service.getLastError(), null);
            }
        });
        sendTSRBtn.setToolTipText("Send this error to T.O.V.A. technical support");
        sendTSRBtn.setMnemonic(KeyEvent.VK_D);
        statusButtons.add(sendTSRBtn);

        // check the current service status
        refresh();
    }

    public void refresh() {
        service.updateStatus();
    }

    //
    // Called by the ServiceMonitor whenever the service status changes.
    //
    @Override
    public void update(Observable obs, Object obj) {
        // The Observable and argument are ignored; the state is read from the monitor and matched
        // by identity against its constants, so any state not listed falls to the final branch.
        StatusCondition s = service.getState();
        // Updates the tab's status, which in turn recomputes the window's tab icons and worst
        // status.
        setStatus(s.getStatus());
        // Final locals, assigned exactly once in every branch, so the Runnable below can capture
        // them.
        final boolean startBtnEnabled;
        final boolean tsrBtnEnabled;
        final boolean viewBtnEnabled;
        final String statusMsg;

        if (s == ServiceMonitor.WORKING) {
            startBtnEnabled = false;
            tsrBtnEnabled = false;
            viewBtnEnabled = false;
            statusMsg = "The service is working.";
        } else if (s == ServiceMonitor.STOPPED_NECESSARY) {
            // For example, a stopped service that is needed shows all three buttons, while WORKING
            // and DISABLED hide all three.
            startBtnEnabled = true;
            tsrBtnEnabled = true;
            viewBtnEnabled = true;
            statusMsg = "The T.O.V.A. Windows service is stopped. The T.O.V.A. uses "
                    + "the Windows service to prepare this system to boot the PTE."
                    + "<br><br>If you have Admin access to this system, click the 'Start service' button "
                    + "to restart it. If the service will not start, you can work around the problem "
                    + "by disabling the T.O.V.A. service in 'Preferences', or contact T.O.V.A. technical "
                    + "support for assistance.";
        } else if (s == ServiceMonitor.STOPPED_USEFUL) {
            startBtnEnabled = true;
            tsrBtnEnabled = true;
            viewBtnEnabled = true;
            statusMsg = "The T.O.V.A. Windows service is stopped, but the service is not currently required "
                    + "for administering the T.O.V.A. test."
                    + "<br><br>If you have Admin access to this system, click the 'Start service' button "
                    + "to restart it. If the service will not start, you can work around the problem "
                    + "by disabling the T.O.V.A. service in 'Preferences', or contact T.O.V.A. technical "
                    + "support for assistance.";
        } else if (s == ServiceMonitor.UNREACHABLE_NECESSARY || s == ServiceMonitor.UNREACHABLE_USEFUL) {
            // Both unreachable variants share one message; starting is pointless because the
            // service is already running.
            startBtnEnabled = false;
            tsrBtnEnabled = true;
            viewBtnEnabled = true;
            statusMsg = "The service is running, but not receiving commands. There may be security "
                    + "software (firewall, antivirus, etc.) blocking communication. Click the "
                    + "'Help' button for more information or contact T.O.V.A. technical support "
                    + "(800.555.0100) for assistance.";
        } else if (s == ServiceMonitor.DISABLED) {
            startBtnEnabled = false;
            tsrBtnEnabled = false;
            viewBtnEnabled = false;
            statusMsg = "The service has been disabled.<br><br>Without the service, "
                    + "you will not be able to boot the PTE automatically or update "
                    + "the T.O.V.A. software without Admin access to your "
                    + "system. You can re-enable the service in the T.O.V.A. preferences (click "
                    + "the 'Preferences' button).";
        } else if (s == ServiceMonitor.STOPPING_OR_STARTING) {
            startBtnEnabled = false;
            tsrBtnEnabled = true;
            viewBtnEnabled = true;
            statusMsg = "The service is currently attempting to start. If the service "
                    + "state does not change after thirty seconds, click "
                    + "the 'Refresh' button to check it again.";
        } else if (s == ServiceMonitor.ERROR) {
            startBtnEnabled = false;
            tsrBtnEnabled = true;
            viewBtnEnabled = true;
            // The error text is appended as is into the HTML label, so any markup it contains is
            // rendered.
            statusMsg = "The T.O.V.A. service has encountered an error.<br><br>" + service.getLastError();
        } else {
            startBtnEnabled = false;
            tsrBtnEnabled = true;
            viewBtnEnabled = true;
            statusMsg = "The service state could not be determined.";
        }
        // Every update is logged, including repeats of the same state.
        logger.info(statusMsg);
        // update may be called from whatever thread the monitor notifies on, so Swing components
        // are changed only on the event thread.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                setStatusText(statusMsg);
                // The flags control visibility rather than enabled state; FlowLayout skips hidden
                // buttons, so the rest stay centered.
                startBtn.setVisible(startBtnEnabled);
                viewBtn.setVisible(viewBtnEnabled);
                sendTSRBtn.setVisible(tsrBtnEnabled);
            }
        });
    }
}
