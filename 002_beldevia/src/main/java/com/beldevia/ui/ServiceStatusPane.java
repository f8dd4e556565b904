/*
 * Shows the state of a background service in a status pane and offers buttons to start it, open
 * the services console, test it or send a support request. The constructor registers the pane as
 * an observer of the shared ServiceMonitor, builds the button row under the status text and calls
 * refresh, which asks the monitor to update its status. The monitor's notifications reach update,
 * which maps the monitor's condition to a pane status, a message and a set of visible buttons.
 * Those Swing changes are then applied on the event dispatch thread.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.util.FileUtility;
import com.beldevia.util.ServiceBooter;
import com.beldevia.util.ServiceMonitor;
import com.beldevia.util.StatusCondition;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * A status pane to monitor and manage the T.O.V.A. Windows service. 
 */
@SuppressWarnings("serial") 
public class ServiceStatusPane extends StatusPane {
	/**
	 * Each update call logs its chosen status message at info level.
	 */
	private static final Logger logger = Logger.getLogger(ServiceStatusPane.class);

	private final JButton startBtn = new JButton();
	private final JButton viewBtn = new JButton();
	private final JButton testBtn = new JButton();
	private final JButton sendTSRBtn;
	/**
	 * BorderLayout keeps one component per region, so adding this row at SOUTH takes the slot the
	 * base constructor gave to specificButtons.
	 */
	private final JPanel statusButtons = new JPanel(new FlowLayout(FlowLayout.CENTER));

	/** The handle to the Windows service used to prepare the system to boot the PTE. */
	private final ServiceMonitor service = ServiceMonitor.getService();

	/**
	 * Create the status pane, set up its listeners and widgets, and request
	 * a status update via {@link #refresh()}.
	 */
	public ServiceStatusPane() {
		// The title also forms the help key "StatusPane_Service" and the tab label, and the
		// preferences pane is opened by the inherited Preferences button; the base constructor
		// starts the pane as OUT_OF_ORDER.
		super("Service", PreferencesFrame.PrefsPanes.SERVICE);
		// The pane is registered before the refresh call at the end of the constructor, so any
		// notification that refresh produces reaches update.
		service.addObserver(this);
		statusText.setPreferredSize(new Dimension(400, 250));
		statusText.setHorizontalAlignment(SwingConstants.LEFT);
		mainPanel.add(statusButtons, BorderLayout.SOUTH);

		// explicitly start the service (if necessary)
		startBtn.setAction(new AbstractAction("Start service") {
			public void actionPerformed(ActionEvent arg0) {
				ServiceMonitor.startService();
			}
		});
		startBtn.setToolTipText("Start the T.O.V.A. service" +
				" (requires Administrator privileges)");
		startBtn.setMnemonic(KeyEvent.VK_V);
		statusButtons.add(startBtn);

		// view the system services console
		viewBtn.setAction(new AbstractAction("View Windows services") {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Any exception from launching the batch tool is shown in an ErrorDialog
					// rather than propagated out of the button handler.
					FileUtility.runTool("view.bat", "", false);
				} catch (Exception e) {
					new ErrorDialog(e, "Failed to launch Services window.");
				}
			}
		});
		viewBtn.setToolTipText("View the Windows services console"
				+ " (requires Administrator privileges)");
		viewBtn.setMnemonic(KeyEvent.VK_W);
		statusButtons.add(viewBtn);
		
		// test the service explicitly
		final SystemPrefs prefs = SystemPrefs.get();
		testBtn.setAction(new AbstractAction("Test service") {
			public void actionPerformed(ActionEvent e) {
				final Window statusWindow = StatusWindow.get();
				ServiceBooter sb = new ServiceBooter(statusWindow);
				// The boot-menu method shows the service's prepared-state reply, while any other
				// method runs cleanUp and shows a dialog only when it returns true.
				if (prefs.getBootMethod() == SystemPrefs.BootMethod.BOOT_MENU) {
					String response = sb.getPreparedState();
					if (!response.contains("ERROR")) {
					}
					JOptionPane.showMessageDialog(statusWindow, 
							"Service responded successfully - '"+response+"'.", 
							"Service responded", JOptionPane.INFORMATION_MESSAGE);
				} else if (sb.cleanUp())
					JOptionPane.showMessageDialog(statusWindow, 
							"The service responded, and the PTE boot files " +
							"were cleaned up successfully.", 
							"Test Service", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		testBtn.setMnemonic(KeyEvent.VK_V);
		testBtn.setToolTipText("Sends a command to test the T.O.V.A. 8 PTE Activation service");
		statusButtons.add(testBtn);

		// Button to send a TSR
		sendTSRBtn = TechSupportFrame.getSendButton(null, service.getLastError(), KeyEvent.VK_D);
		statusButtons.add(sendTSRBtn);

		refresh();
	}

	/** Update the status of the service. */
	public void refresh() {
		// Delegates to the monitor; the pane's display changes only when the monitor calls update.
		service.updateStatus();
	}

	/**
	 * Listen for {@link #service} changes by the background service monitor.
	 * When updates occur, take appropriate action, e.g. set the pane status, 
	 * update text and show the relevant buttons.
	 */
	public void update(Observable obs, Object obj) {
		// Conditions are compared by identity against the ServiceMonitor constants, so a condition
		// that is none of those instances falls through to the final branch.
		final StatusCondition s = service.getCondition();
		setStatus(s.getStatus());
		// Each branch must assign all four flags and the message exactly once; being final lets
		// the Runnable below capture them.
		final boolean startBtnEnabled, tsrBtnEnabled, viewBtnEnabled, testBtnEnabled;
		final String statusMsg;
		// While the service works, only the test button is shown.
		if (s == ServiceMonitor.WORKING) {
			startBtnEnabled = false;
			tsrBtnEnabled = false;
			viewBtnEnabled = false;
			testBtnEnabled = true;
			statusMsg = "The service is working.";
		} else if (s == ServiceMonitor.STOPPED_NECESSARY) {
			startBtnEnabled = true;
			tsrBtnEnabled = true;
			viewBtnEnabled = true;
			testBtnEnabled = false;
			statusMsg =
					"The T.O.V.A. Windows service is stopped. The T.O.V.A. uses the Windows" +
					" service to prepare this system to boot the PTE.<br><br>" +
					"If you have Admin access to this system, click the 'Start service' button to" +
					" restart it. If the service will not start, you can work around the problem by" +
					" disabling the T.O.V.A. service in 'Preferences', or contact T.O.V.A. technical" +
					" support for assistance.";
		} else if (s == ServiceMonitor.STOPPED_USEFUL) {
			startBtnEnabled = true;
			tsrBtnEnabled = true;
			viewBtnEnabled = true;
			testBtnEnabled = false;
			statusMsg =
					"The T.O.V.A. Windows service is stopped, but the service is not currently" +
					" required for administering the T.O.V.A. test.<br><br>If you have Admin" +
					" access to this system, click the 'Start service' button to restart it. If the" +
					" service will not start, you can work around the problem by disabling the" +
					" T.O.V.A. service in 'Preferences', or contact T.O.V.A. technical support for" +
					" assistance.";
		} else if (s == ServiceMonitor.UNREACHABLE_NECESSARY || s == ServiceMonitor.UNREACHABLE_USEFUL) {
			// Both unreachable conditions share one message, and Start stays hidden because the
			// service is already running.
			startBtnEnabled = false;
			tsrBtnEnabled = true;
			viewBtnEnabled = true;
			testBtnEnabled = false;
			statusMsg =
					"The service is running, but not receiving commands." +
					" There may be security software (firewall, antivirus, etc.) blocking communication." +
					" Click the 'Help' button for more information or contact" +
					" T.O.V.A. technical support (555.010.0199) for assistance.";
		} else if (s == ServiceMonitor.DISABLED) {
			startBtnEnabled = false;
			tsrBtnEnabled = false;
			viewBtnEnabled = false;
			testBtnEnabled = false;
			statusMsg =
					"The service has been disabled." +
					"<br><br>" +
					"Without the service, you will not be able to boot the PTE automatically" +
					" or update the T.O.V.A. software without Admin access to your system." +
					" You can re-enable the service in the T.O.V.A. preferences (click the" +
					" 'Preferences' button)."
					;
		} else if (s == ServiceMonitor.STOPPING_OR_STARTING) {
			startBtnEnabled = false;
			tsrBtnEnabled = true;
			viewBtnEnabled = true;
			testBtnEnabled = false;
			statusMsg = 
					"The service is currently attempting to start." +
					" If the service state does not change after thirty seconds, click the" +
					" 'Refresh' button to check it again.";
		} else if (s == ServiceMonitor.ERROR) {
			// Appends the monitor's last error text to the message, so the pane shows the specific
			// failure.
			startBtnEnabled = false;
			tsrBtnEnabled = true;
			viewBtnEnabled = true;
			testBtnEnabled = true;
			statusMsg =	"The T.O.V.A. service has encountered an error.<br><br>" + 
					service.getLastError();
		} else {
			// The fallback covers any unrecognised condition and keeps test, view and send visible
			// for diagnosis.
			startBtnEnabled = false;
			tsrBtnEnabled = true;
			viewBtnEnabled = true;
			testBtnEnabled = true;
			statusMsg = "The service state could not be determined.";
		}
		logger.info(statusMsg);
		// The Swing updates are deferred to the event dispatch thread because update may be called
		// from the monitor's background thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setStatusText(statusMsg);
				// The flags set visibility, not the enabled state; in the FlowLayout, hidden
				// buttons take no space and the rest stay centred.
				startBtn.setVisible(startBtnEnabled);
				viewBtn.setVisible(viewBtnEnabled);
				sendTSRBtn.setVisible(tsrBtnEnabled);
				testBtn.setVisible(testBtnEnabled);
			}
		});
	}
}
