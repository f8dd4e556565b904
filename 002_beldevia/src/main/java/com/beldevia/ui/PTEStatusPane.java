/*
 * Shows whether the Precision Test Environment (PTE) is in working order, and offers buttons to
 * test it or to collect hardware information from it. The constructor subscribes the pane to the
 * shared device SessionStatusMonitor. refresh() puts the pane into a checking state and asks the
 * monitor to refresh. update() then rebuilds the buttons, the message and the status from the
 * launch option, the recorded PTE version and results, the boot method and the new-update flag,
 * all read from SystemPrefs.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.util.SessionStatusMonitor;
import com.beldevia.util.StatusListener;
import com.beldevia.util.StatusListener.Status;
import com.beldevia.util.Version;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Here we report on the status of the Precision Test Environment
 * to the user.
 */
@SuppressWarnings("serial")
public class PTEStatusPane extends StatusPane {
	private static final Logger logger = Logger.getLogger(PTEStatusPane.class);
	
	private final JButton	testPTE, collectHardwareInfo;
	
	private SessionStatusMonitor deviceInfo	= null;
	
	/**
	 * Construct the "PTE" status panel by obtaining the device
	 * {@link com.beldevia.util.SessionStatusMonitor} and subscribing to
	 * it. 
	 */
	public PTEStatusPane() {
		super("PTE", PreferencesFrame.PrefsPanes.SESSION_LAUNCH);
		
		// Observing the monitor is what drives update(), so any change the monitor notifies
		// rebuilds this pane.
		deviceInfo	= SessionStatusMonitor.getDevice();
		deviceInfo.addObserver(this);
		
		testPTE = new JButton(new AbstractAction("Test PTE...") {
			public void actionPerformed(ActionEvent e) {
				// Both buttons open the same dialog; the boolean picks plain testing here and
				// hardware collection in the second button.
				TestPTEDialog.checkUSBDAndShow(null, false);
			}
		});
		testPTE.setMnemonic('.');

		specificButtons.add(TPanel.wrap(testPTE));
		
		collectHardwareInfo = new JButton(new AbstractAction("Collect hardware information from PTE...") {
			public void actionPerformed(ActionEvent e) {
				TestPTEDialog.checkUSBDAndShow(null, true);
			}
		});
		collectHardwareInfo.setMnemonic('O');
		
		specificButtons.add(TPanel.wrap(collectHardwareInfo));
		
		// The pane is sized for the multi-paragraph HTML message that update() builds.
		statusText.setPreferredSize(new Dimension(400, 250));
		statusText.setHorizontalAlignment(SwingConstants.LEFT);
	}
	
	/**
	 * {@inheritDoc} <br>
	 * Sets this pane's monitors to refresh.
	 */
	public void refresh() {
		// The checking text and status stay visible until the monitor's result comes back through
		// update().
		setStatusText("Checking for attached T.O.V.A. USB device...");
		setStatus(Status.CHECKING);
		deviceInfo.refresh();
	}
	
	/**
	 * Update the display based on new information from the monitors. 
	 */
	public void update(Observable o, Object arg) {
		// Only the PTE launch option enables the two buttons; any other option disables them and
		// ends early with a DISABLED status.
		boolean isPTE = SystemPrefs.get().getLaunchOption() == SystemPrefs.LaunchOption.PTE; 
		testPTE.setEnabled(isPTE);
		testPTE.setToolTipText(isPTE ?
				"Reboots your PC into the Precision Test Environment (PTE) to confirm that it's working correctly" :
				"Disabled because this system is configured for EAV testing");
		collectHardwareInfo.setEnabled(isPTE);
		collectHardwareInfo.setToolTipText(isPTE ?
				"Reboots your PC to gather hardware information for T.O.V.A. tech support" :
				"Disabled because this system is configured for EAV testing");
		if (!isPTE) {
			setStatusText("This T.O.V.A. uses EAV testing.");
			setStatus(Status.DISABLED);
			return;
		}

		String got = SystemPrefs.get().getPTEVersion();
		// This threshold must match the version quoted in the ERROR message below.
		Version expected = new Version("8.2-113");
		Version last = new Version(got);
		String results = SystemPrefs.get().getPTEResults();
		// Every branch of the chain that follows assigns its own status, so this initial value is
		// only a default.
		Status newStatus = StatusListener.Status.ALL_GOOD;
		StringBuilder sb = new StringBuilder("");
		// Branch order matters: a recorded version at or above 8.2-113 is reported as up to date,
		// whatever the results string says.
		if (last.compareTo(expected) >= 0) {
			sb.append("The last booted PTE was up to date.");
			newStatus = Status.ALL_GOOD;
		} else if (results.equals("None recorded") || results.isEmpty()) {
			sb.append("This T.O.V.A. has not booted the PTE since updating. Click 'Test PTE...' to verify the PTE is up-to-date and working.");
			newStatus = Status.OUT_OF_ORDER;
		} else if (got.equals("None recorded") || got.isEmpty()) {
			sb.append("This T.O.V.A. has not booted the PTE. "
					+ "Click 'Test PTE...' to verify the PTE is up-to-date and working.");
			newStatus = Status.OUT_OF_ORDER;
		} else if (got.equals("unreleased")) {
			sb.append("This T.O.V.A. system last booted an unreleased PTE version.");
			newStatus = Status.DISABLED;
		} else if (!got.substring(0, 1).equals("8")) {
			sb.append("This T.O.V.A. system last booted an unknown PTE version.");
			newStatus = StatusListener.Status.WARNING;
		} else {
			sb.append("<font color=red><b>The Precision Test Environment (PTE) last booted was ");
			sb.append("older than the current version (8.2-113).");
			sb.append("</b></font><br><br>");
			
			// A boot method without a case here adds no advice, but the status still becomes
			// ERROR.
			switch (SystemPrefs.get().getBootMethod()) {
			case AUTOMATIC:
			case BOOT_MENU:
				sb.append("Perhaps you are unintentionally booting the T.O.V.A. CD or flash drive?");
				sb.append(" Before booting to the PTE, be sure to remove the T.O.V.A. CD from your PC. ");
				sb.append(" If this message continues to appear, please contact T.O.V.A. technical support.");
				break;
			case CD:
				sb.append("Before administering tests, be sure to update your T.O.V.A. boot CD.");
				sb.append(" After you boot to your updated T.O.V.A. CD, this warning will");
				sb.append(" no longer appear. Click 'Test PTE...' to verify your T.O.V.A. CD now.");
				break;
			case FLASH_DRIVE:
				sb.append("Before administering tests, be sure to update your T.O.V.A. flash drive.");
				sb.append(" After you boot to your updated T.O.V.A. flash drive, this warning will");
				sb.append(" no longer appear. Click 'Test PTE...' to verify your flash drive now.");
				break;
			}
			
			newStatus = Status.ERROR;
		}
		
		// The recalibration note is inserted at position 0, so it appears ahead of whichever
		// branch message was built.
		if (UI.isNewUpdate()) {
			sb.insert(0, "<b>Note: Your monitor must be recalibrated before you can administer another " + 
					"visual T.O.V.A. test. Click 'Test PTE' to do that now.</b><br><br>");
			// This caps the status at WARNING's priority: a status with a higher priority is
			// lowered to WARNING, and one with a lower priority is kept.
			if (newStatus.getPriority() > Status.WARNING.getPriority())
				newStatus = Status.WARNING;
		}
		
		// The raw version and results strings are appended in every case, even when they are
		// empty.
		sb.append("<br><br>PTE version: ").append(got).append("<br>Results: ").append(results);
		
		statusText.setText(sb.toString());
		setStatus(newStatus);
	}
}
