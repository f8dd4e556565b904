package com.beldevia.util;

import com.beldevia.data.LaunchSettings;
import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestInfo;
import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.ManualFrame;
import com.beldevia.ui.RetrieveSession;
import com.beldevia.ui.TButton;
import com.beldevia.ui.TOptionPane;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Queued on the USB device to ready it for a PTE test session, then hands off to prepareAndReboot,
 * which reboots into the PTE as configured.
 */
public class PTESession implements USBDCommand {

	private static final Logger logger = Logger.getLogger(PTESession.class);

	private Window parent = null;
	private LaunchSettings settings = null;
	private Runnable closeEvent = null;
	private TestInfo test = null;

	/**
	 * Checks the version of the PTE last booted.
	 * Returns true in these scenarios:
	 * a. no PTE version has been recorded
	 * b. the PTE version is current or newer
	 * c. the PTE version is older, but the user chooses to go on
	 * d. the boot method is neither CD nor flash drive
	 * @param ptePrefsBootMethod
	 */
	public static boolean checkVersion(SystemPrefs.BootMethod ptePrefsBootMethod)
	{
		// An empty recorded version is treated as current, so no warning is shown.
		if(SystemPrefs.get().getPTEVersion().isEmpty())
		{
			//PTE Version not recorded, assume it's current
			return true;
		}
		
		// The lowest PTE version accepted without a warning; compareTo >= 0 below means equal or
		// newer passes.
		Version expected = new Version("8.2-23");
		Version last = new Version(SystemPrefs.get().getPTEVersion());
		
		if(last.compareTo(expected) >= 0){
			//we're at or later than expected
			return true;
		}

		//warn user that cd need to be updated, but he 'can go on':
		StringBuilder sb = new StringBuilder("The Precision Test Environment (PTE) last booted is older than is supported by this version of the T.O.V.A. ");
		sb.append("Before administering tests, be sure to ");
		
		// Only the CD and flash drive methods get a prompt; AUTOMATIC, BOOT_MENU and any other
		// method return true without a dialog.
		switch (ptePrefsBootMethod) {
		case CD:
			sb.append("update your T.O.V.A. boot CD.");
			break;
		case FLASH_DRIVE:
			sb.append("update your T.O.V.A. boot CD or flash drive.");
			break;
		case AUTOMATIC:
		case BOOT_MENU:
		default:
			return true;//Skip confirmation
		}
		
		
		
		// Confirming lets the caller go on; declining opens the update manual on the event thread
		// and returns false.
		if(TOptionPane.showConfirmDialog(sb.toString(), "Out-of-Date PTE", Dialog.ModalityType.APPLICATION_MODAL)){
			return true;//'You can go on..'
		}
		
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				new ManualFrame("UpdatingTheCD");
				
			}});
		
		return false;
	}
	
	/**
	 * Returns false only when the user ends the missing-media prompt with something other than
	 * Retry or Continue. Automatic mode and reboot-later return first, so they never check for
	 * boot media.
	 */
	private static boolean confirmMacBootMedia(Window parent, LaunchSettings settings) {
		//When in automatic mode we can just return true. Nothing do with UI elements.
		if (settings.isAutomatic()){
			return true;
		}

		//When rebooting later, just explain how to select the boot media manually.
		if (settings.isRebootLater()) {
			TOptionPane.showMessageDialog(parent,
					"To boot the PTE later, you must manually select it by holding a key down while rebooting.\n" +
					"• Hold down 'C' to force reboot from the CD drive.\n" +
					"• Hold down 'Option' for a menu of available boot media, like the TOVA flash drive.\n" +
					"(The PTE boot media may show up as 'Windows' due to how the volume is formatted.)", "Boot PTE Manually");
			return true;
		}
		
		// The CD method implicitly switches to the flash drive method, since the
		// flash drive boot command is the same as the CD boot.
		if (settings.isBootCD()) {
			TOptionPane.showMessageDialog(parent,
							"NOTE: You no longer need to hold the 'C' key to boot to the PTE.\nThe T.O.V.A. boot CD or flash drive is now automatically chosen for next reboot.",
							"Note");
			// Both the launch settings and the saved prefs are switched, so isBootFlashDrive in
			// prepareAndReboot sees the flash drive method for this launch.
			settings.setBootMethod(SystemPrefs.BootMethod.FLASH_DRIVE);

			// also update system prefs:
			SystemPrefs.get().setBootMethod(SystemPrefs.BootMethod.FLASH_DRIVE);
			SystemPrefs.get().flush();
		}

		char option = 'c';
		do {
			// A directory at /Volumes/tova8 is taken as the inserted boot media; Retry checks it
			// again.
			File tova8 = new File("/Volumes/tova8");
			if (tova8.isDirectory()) {
				// Boot media is present. Just boot into PTE.
				return true;
			} else {
				// Boot media is missing, ask the user what to do
				option = TOptionPane
						.showOptionDialog(
								parent,
								"Please insert the T.O.V.A. boot CD or flash drive in order to automatically boot to the PTE.",
								"Warning",
								new TButton[] {
										new TButton("Retry", 'r'),
										new TButton("Continue", 'n'),
										new TButton("Cancel", 'c') }, 'r', 'c',
								Dialog.ModalityType.DOCUMENT_MODAL,
								"NoBootMediaFound");

				if (option == 'n') {

					TOptionPane.showMessageDialog(parent,
					"To boot the PTE without first inserting TOVA boot media, you must manually select it by holding a key down while rebooting.\n" +
					"• Hold down 'C' to force reboot from the CD drive.\n" +
					"• Hold down 'Option' for a menu of available boot media, like the TOVA flash drive.\n" +
					"(The PTE boot media may show up as 'Windows' due to how the volume is formatted.)", "Boot PTE Manually");
					return true;
				}
				// 'Retry' will not exit the do-while loop
			}
		} while (option == 'r');
		return false;
	}
	
	public static void launch(
			final Window parent, 
			final LaunchSettings settings,
			final TestInfo test, 
			final Runnable closeEvent,
			final boolean ignoreDetached
			)
	{
		
		// A user abort on the Mac returns before anything is queued on the device.
		if(Platform.isMac() && !confirmMacBootMedia(parent,settings)){
			return; //User aborted.
		}
		
		final PTESession session = new PTESession(parent, settings,test,closeEvent);
		USBD.queue(
			new USBD.ExceptionHandler(){
				@Override
				public void lostConnection(Exception cause) {
					// With ignoreDetached, a lost device still reboots to the PTE, skipping device
					// preparation.
					if(ignoreDetached)
						session.prepareAndReboot();
					else
						new ErrorDialog(cause,"Failed to prepare T.O.V.A. USB device for PTE test.", true);
										
				}
			}, session);
	}

	private PTESession(Window parent, LaunchSettings settings, TestInfo test, Runnable closeEvent) {
		this.parent = parent;
		this.settings = settings;
		this.test = test;
		this.closeEvent = closeEvent;
	}

	/**
	 * Order matters: an abandoned session or no credit stops before the device is changed.
	 * Calibration goes before the sessions are created.
	 */
	@Override
	public void run(USBD device) throws USBDException, IOException {
		logger.info("Preparing PTE session");
		// Are we in an abandoned session?
		if(RetrieveSession.warnUserOfSession.run(device) != null){
			// Leave the session alone
			logger.info("Session remains on USBD. PTE session canceled.");
			return ;
		}
		// Are we out of credits?
		boolean isRealTest = test.getFormat() > 0;
		// Only formats above zero check credit. At zero or below, the parent window is disposed on
		// the event thread and nothing is sent.
		if(isRealTest && USBDCommands.credit.run(device) <= 0){
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					PTESession.this.parent.dispose();					
				}});
			return; //We're out of credit
		}
		
		// progress dialog
		logger.info("Preparing USB device for testing...");
		ProgressDialog p = new ProgressDialog(parent, "Preparing PTE", Dialog.ModalityType.DOCUMENT_MODAL);
		p.setNote("Preparing T.O.V.A. USB device for practice test...");
		p.setMaximum(100);
		p.activate();
		
		p.setProgress(1);

		try {
		// Send over keyboard calibration if we have any
		List<Double> calibration = SystemPrefs.get().getCalibration("PTE");
		// An empty calibration list sends nothing.
		if(calibration.size() > 0) {
			USBDCommands.setCalibration(calibration).run(device);
		}

		// Start a session
		USBDCommands.newPracticeSession(test).run(device);

		// A cancel here leaves the practice session on the device and skips the reboot.
		if(p.isCanceled())
			return;
		p.setProgress(50);
		p.setNote("Preparing the T.O.V.A. device for testing...");
		
		
		USBDCommands.newSession(test, true, settings.isQuiet(), settings.getInstructionsLocale()).run(device);
		
		if(p.isCanceled())
			return;
		p.setProgress(100);
		} finally {
			p.done();
		}
		// The device is prepared, now reboot if configured
		prepareAndReboot();
	}

	void prepareAndReboot(){
		
		if(Platform.isWindows()) {
			PTEBooter pb = null;
			if(SystemPrefs.get().getServiceEnabled()) {
				pb = new ServiceBooter(parent);
			} else {
				pb = new ServicelessBooter();
			}

			// prepare runs only in automatic mode; if it fails, nothing is rebooted and the
			// application keeps running.
			if(settings.isAutomatic()) {
				// Now setup booting to the PTE
				logger.info("Preparing system to boot to PTE");
				if(!pb.prepare()) return;
			}


			// The boot menu is set up only if it is not already permanent; for any other method a
			// permanent setup is removed.
			if(settings.isBootMenu()) {
				if(!pb.isPermanent())
					pb.setupBootMenu();
			} else if(pb.isPermanent()) {
				pb.cleanUp();
			}

			if(!settings.isRebootLater()) {
				logger.info("Reboot system");
				pb.reboot();
			}

			
		} else if(Platform.isMac() && !settings.isRebootLater()){

			logger.info("Reboot system");
			String[] loadargs = { "launchctl", "load", "/Applications/TOVA/TOVA.app/Contents/Resources/com.beldevia.RebootTOVA.plist" };
			// The flash drive method swaps in a different plist at index 2 of the same launchctl
			// command.
			if(settings.isBootFlashDrive())
				loadargs[2] = "/Applications/TOVA/TOVA.app/Contents/Resources/com.beldevia.RebootTova8.plist";
			try {
				Process p = Runtime.getRuntime().exec(loadargs);
				// Waits for launchctl, but its exit code is only logged. An exec failure shows an
				// error and returns without exiting.
				int ret = p.waitFor();
				logger.info(" launchctl returned " + ret );
			} catch (Exception e) {
				new ErrorDialog(e);
				return;
			}

		}

		
		
		// Every path that reaches this line ends the application, including reboot-later.
		if(closeEvent != null)
			SwingUtilities.invokeLater(closeEvent);
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				System.exit(0);
			}});
	}

}
