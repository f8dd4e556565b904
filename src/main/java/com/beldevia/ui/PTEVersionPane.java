/*
 * Shows whether the last booted PTE version is current, as one block on the status panel. The
 * constructor registers the pane as an observer of the shared DeviceStatus. refresh() shows a
 * checking message and asks the device to refresh. Each state switch on the device then calls
 * update(). update() reads the launch option, PTE version and boot results from SystemPrefs and
 * compares the version with 8.2-23. It builds an HTML message for the label and sets the pane's
 * status.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.util.DeviceStatus;
import com.beldevia.util.StatusListener;
import com.beldevia.util.Version;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * A block shown on the StatusPanel, displaying the PTE version last booted.
 * Checks against system prefs to determine if PTE will boot.
 */
@SuppressWarnings("serial")
public class PTEVersionPane extends StatusPane {
	
	protected final JLabel statusText = new JLabel("Loading...") {
		{
			setPreferredSize(new Dimension(400, 250));
		}

		// Prefixing "<html>" makes Swing render the markup that update() builds, such as br, b and
		// font.
		public void setText( String text ) {
			super.setText("<html>" + text );
		}
	};

	/** Class-level Logger */
	private static final Logger logger = Logger.getLogger(PTEVersionPane.class);
	
	private DeviceStatus deviceInfo = null;
	
	public PTEVersionPane() {
		super("PTE", "Session launch");
		deviceInfo = DeviceStatus.getDevice();
		// update() runs on every switchState of the shared device, including credit changes, which
		// re-send the current state.
		deviceInfo.addObserver(this);
		
		JButton b = new JButton(new AbstractAction("Test PTE...") {
			public void actionPerformed(ActionEvent e) {
				// The two buttons differ only in this boolean, false here and true for hardware
				// collection.
				TestPTEDialog.checkUSBDAndShow(null, false);
			}
		});
		b.setMnemonic(KeyEvent.VK_E);
		specificButtons.add(TPanel.wrap(b));
		
		b = new JButton(new AbstractAction("Collect hardware information from PTE...") {
			public void actionPerformed(ActionEvent e) {
				TestPTEDialog.checkUSBDAndShow(null, true);
			}
		});
		b.setMnemonic(KeyEvent.VK_O);
		specificButtons.add(TPanel.wrap(b));
		
		mainPanel.add(statusText, BorderLayout.CENTER);
	}
	
	public void refresh() {
		statusText.setText("Checking for attached T.O.V.A. USB device...");
		setStatus(StatusListener.Status.CHECKING);
		// The final text and status arrive later, when the device's queued check switches state
		// and calls update().
		deviceInfo.refresh();
	}


	public void update(Observable _deviceInfo, Object obj) {
			//For clinics using EAV only, this block is disabled.
			if( SystemPrefs.get().getLaunchOption() == SystemPrefs.LaunchOption.EAV ) {
				statusText.setText("This T.O.V.A. uses EAV testing.");
				setStatus(StatusListener.Status.DISABLED);
				return;
			}
			//this from the PTE output
			String got = SystemPrefs.get().getPTEVersion();
			//expected version. update this version to match if the PTE itself is updated!
			Version expected = new Version("8.2-23");
			//compare as versions, not as strings
			Version last = new Version(got);
			//PTE boot results.
			String results = SystemPrefs.get().getPTEResults();
			// Every branch below assigns its own status, so this default is always overwritten.
			StatusListener.Status newStatus = StatusListener.Status.ALL_GOOD;
			StringBuilder sb = new StringBuilder("");
			
			// Versions are compared as Version objects. For example, 8.2-23 or any later version
			// passes, while an older or unparsed value falls through to the checks below.
			if( last.compareTo(expected) >= 0 ) {
				sb.append("This T.O.V.A. system last booted v." + got + ", an up-to-date version.");
				newStatus = StatusListener.Status.ALL_GOOD;
			}
			else {
				// This check runs before the version checks, so missing results win even when the
				// version is also missing.
				if ( results.equals(SystemPrefs.NONE_RECORDED) || results.isEmpty() ) {
					sb.append("This T.O.V.A. has not booted the PTE since updating. "
						+ "Click 'Test PTE...' to verify the PTE is up-to-date and working.");
					newStatus = StatusListener.Status.OUT_OF_ORDER;
				}
				else if ( got.equals(SystemPrefs.NONE_RECORDED) || got.isEmpty() ) {
					sb.append("This T.O.V.A. has not booted the PTE. "
						+ "Click 'Test PTE...' to verify the PTE is up-to-date and working.");
					newStatus = StatusListener.Status.OUT_OF_ORDER;
				}
				else if (got.equals("unreleased")) {
					sb.append("This T.O.V.A. system last booted an unreleased PTE version.");
					newStatus = StatusListener.Status.DISABLED;
				}
				else if ( !got.substring(0, 1).equals("8") ) {
					sb.append("This T.O.V.A. system last booted an unknown PTE version, '" + got + "'.");
					newStatus = StatusListener.Status.WARNING;
				}
				else {
					sb.append("<font color=red><b>The Precision Test Environment (PTE) last booted " 
							+ "(" + got );
					// This literal must match the expected Version built above, or the message
					// shows the wrong current version.
					sb.append(") is older than the current version (8.2-23).");
					sb.append("</b></font><br><br>");
					SystemPrefs.BootMethod method = SystemPrefs.get().getBootMethod();
					// Boot methods not listed here add no advice, though the status is still
					// ERROR.
					switch(method) {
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
					case AUTOMATIC:
					case BOOT_MENU:
						sb.append("Perhaps you are unintentionally booting the T.O.V.A. CD or flash drive?");
						sb.append(" Before booting to the PTE, be sure to remove the T.O.V.A. CD from your PC. ");
						sb.append(" If this message continues to appear, please contact T.O.V.A. technical support.");
						break;
					}
					newStatus = StatusListener.Status.ERROR;
				}
			}
			//no matter what, a new update MUST be fully calibrated before being used:
			if ( UI.isNewUpdate() ) {
				sb.append("<br><br><b>Note: The PTE will need to be recalibrated before you can administer another visual T.O.V.A. test. Click 'Test PTE' to do that now.</b>");
				// Any status ranked above WARNING is lowered to it. Lower ones, such as ALL_GOOD,
				// are kept.
				if ( newStatus.getPriority() > StatusListener.Status.WARNING.getPriority() )
					newStatus = StatusListener.Status.WARNING;
			}
			// The raw version and results are appended in every non-EAV case.
			sb.append("<br><br>PTE version: " + got + "<br>Results: " + results);
			statusText.setText(sb.toString());
			setStatus( newStatus );
	}
}
