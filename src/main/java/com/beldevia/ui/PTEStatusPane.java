package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.data.SystemPrefs.BootMethod;
import com.beldevia.util.SessionStatusMonitor;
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
 * Status pane showing the state of the last booted PTE.
 */
public class PTEStatusPane extends StatusPane
{
	/** Log4j logger. */
	private static final Logger logger = Logger.getLogger(PTEStatusPane.class);
	
	/** USBD Info Monitor */
	private SessionStatusMonitor deviceInfo = null;
	
	/**
	 * Registers with the shared device monitor, so update runs on every change it reports.
	 */
	public PTEStatusPane() {
		super("PTE", PreferencesFrame.PrefsPanes.SESSION_LAUNCH.toString());
		
		// observe the device monitor
		deviceInfo = SessionStatusMonitor.getDevice();
		deviceInfo.addObserver(this);
		
		// button to test PTE
		JButton b;		
		b = new JButton(new AbstractAction("Test PTE...") {			
			public void actionPerformed(ActionEvent e) {
				// opens the test pte dialog
				TestPTEDialog.checkUSBDAndShow(null, false);
			}
		});
		b.setMnemonic('P');
		specificButtons.add(TPanel.wrap(b));
		
		// button to see hardware information from PTE
		b = new JButton(new AbstractAction("Collect hardware information from PTE...") {			
			public void actionPerformed(ActionEvent e) {
				// opens the test pte dialog (automatically starts hardware info retrieval)
				TestPTEDialog.checkUSBDAndShow(null, true);
			}
		});
		b.setMnemonic('O');
		specificButtons.add(TPanel.wrap(b));
		
		statusText.setPreferredSize(new Dimension(400,250));
		statusText.setHorizontalAlignment(SwingConstants.LEFT);
	}
	

	/**
	 * Shows the checking state at once; the final text and status arrive through update after the
	 * monitor refreshes.
	 */
	@Override public void refresh()
	{
		setStatusText("Checking for attached T.O.V.A. USB device...");
		setStatus(Status.CHECKING);
		deviceInfo.refresh();
	}
	
	/**
	 * This is called when the observed device monitor reports a change.
	 * @param obs The observable monitor.
	 * @param obj (unused)
	 */
	@Override public void update(Observable obs, Object obj) {
		
		// determine what launch option is set
		if (SystemPrefs.get().getLaunchOption() == SystemPrefs.LaunchOption.EAV) {
			// disable
			setStatusText("This T.O.V.A. uses EAV testing.");
			// EAV returns early, so neither the version lines nor the recalibration note are
			// shown.
			setStatus(Status.DISABLED);
			return;
		}
		
		String got = SystemPrefs.get().getPTEVersion();
		// This threshold is repeated in the error text below; change both together.
		Version expected = new Version("8.2-23");
		Version last = new Version(got);
		String results = SystemPrefs.get().getPTEResults();
		
		StringBuilder sb = new StringBuilder("");
		Status newStatus = Status.ALL_GOOD;
		
		// the common message parts
		final String modifyBootMessage = " After you boot to your updated T.O.V.A. ";
		final String verifyScreen = "Click 'Test PTE...' to verify your ";
		
        // The version test comes first, so any version at or above 8.2-23 is ALL_GOOD whatever the
        // results say. The rest of the chain only sees older or unparsable versions, and missing
        // results are checked before a missing version.
        if (last.compareTo(expected) >= 0) {
			sb.append("The last booted PTE was up to date.");
			newStatus = Status.ALL_GOOD;
		} else if (results.equals(SystemPrefs.NONE_RECORDED) || results.isEmpty()) {
			// no results recorded from the PTE
			sb.append("This T.O.V.A. has not booted the PTE since updating.");
			sb.append(" ");
			sb.append("Click 'Test PTE...' to verify the PTE is up-to-date and working.");
			newStatus = Status.OUT_OF_ORDER;
		} else if (got.equals(SystemPrefs.NONE_RECORDED) || got.isEmpty()) {
			// if PTE has not run yet - report this
			sb.append("This T.O.V.A. has not booted the PTE.");
			sb.append(" ");
			sb.append("Click 'Test PTE...' to verify the PTE is up-to-date and working.");
			newStatus = Status.OUT_OF_ORDER;
		} else if (got.equals("unreleased")) {
			// handle unreleased PTE builds
			sb.append("This T.O.V.A. system last booted an unreleased PTE version.");
			newStatus = Status.DISABLED;
		} else if (!got.substring(0, 1).equals("8")) {
			// in the case where pte has been booted, but not a version 8 we know about
			sb.append("This T.O.V.A. system last booted an unknown PTE version.");
			newStatus = Status.WARNING;
		} else {
			// opposite of above, report an error
			sb.append("<font color=red><b>The Precision Test Environment (PTE) last booted was ");
			sb.append("older than the current version (8.2-23).");
			sb.append("</b></font><br><br>");

			BootMethod method = SystemPrefs.get().getBootMethod();
			// Boot methods not listed add no advice but still give ERROR.
			switch (method) {
				case AUTOMATIC:
				case BOOT_MENU:
				{
					sb.append("Perhaps you are unintentionally booting the T.O.V.A. CD or flash drive?");
					sb.append(" Before booting to the PTE, be sure to remove the T.O.V.A. CD from your PC. ");
					sb.append(" If this message continues to appear, please contact T.O.V.A. technical support.");
					break;
				}
				case CD:
					sb.append("Before administering tests, be sure to update your T.O.V.A. boot CD.");
					sb.append(modifyBootMessage);
					sb.append("CD, this warning will");
					sb.append(" no longer appear. ");
					sb.append(verifyScreen);
					sb.append("T.O.V.A. CD now.");
					break;
				case FLASH_DRIVE:
					sb.append("Before administering tests, be sure to update your T.O.V.A. boot CD or flash drive.");
					sb.append(modifyBootMessage);
					sb.append("boot media, this warning will");
					sb.append(" no longer appear. ");
					sb.append(verifyScreen);
					sb.append("boot media now.");
					break;
			}

			newStatus = Status.ERROR;
		}
		
		// after an update the monitor must be recalibrated
		if (UI.isNewUpdate()) {
			sb.insert(0, "<b>Note: Your monitor must be recalibrated before you can administer another visual T.O.V.A. test. Click 'Test PTE' to do that now.</b><br><br>");
			if (newStatus.getPriority() > Status.WARNING.getPriority())
				newStatus = Status.WARNING;
		}

		// Every non-EAV outcome ends with the raw version and results strings.
		sb.append("<br><br>");
		sb.append("PTE version: ");
		sb.append(got);
		sb.append("<br>");
		sb.append("Results: ");
		sb.append(results);
		
		statusText.setText(sb.toString());
		setStatus(newStatus);
	}
}
