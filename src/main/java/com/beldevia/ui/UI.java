/*
 * Starts the application: picks one run mode from the command-line flags, or from the space-split
 * TOVARGS environment variable when there are none, then sets up logging and preferences, applies
 * the system look and feel and runs an optional password loop. System mode only writes
 * administrative and system preferences and exits. Configure, setup and hardware-wizard modes open
 * their own windows. Regular, startup and new-update modes create the ApplicationSingleton and, on
 * Windows, check for a prepared PTE boot before the subjects window opens. The static mode and
 * flags set in main are read afterwards through the static query methods.
 */
package com.beldevia.ui;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.CheckForSession;
import com.beldevia.usbd.USBD;
import com.beldevia.util.ApplicationSingleton;
import com.beldevia.util.CheckPassword;
import com.beldevia.util.LoggerSettings;
import com.beldevia.util.PTEBooter;
import com.beldevia.util.Platform;
import com.beldevia.util.ServiceBooter;
import com.beldevia.util.ServicelessBooter;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class UI {

	/**
	 * Set only in main, for regular, startup and new-update modes; hasMainWindow tests it for
	 * null.
	 */
	public static ApplicationSingleton as;

	/**
	 * Set by checkBootConfiguration when the user chooses to cancel a prepared PTE session.
	 */
	private static boolean pteCanceled = false;

	/**
	 * Screenshot mode is triggered only by a command line argument, not by file.
	 */
	private static boolean screenshotMode = false;

	private static Logger logger;

	/**
	 * Chosen once at the start of main; before that it is null, so every mode query returns false.
	 */
	private static RunMode mode;

	public static final String FAKE_SERIAL_NUMBER = "20000";

	/**
	 * True once the user has cancelled a prepared PTE session while the
	 * application was starting.
	 */
	public static boolean didCancelPTE() {
		return pteCanceled;
	}

	/**
	 * Running in startup mode.
	 */
	public static boolean isStartupMode() {
		if (mode == RunMode.STARTUP)
			return true;
		return false;
	}

	/**
	 * Running in screenshot mode.
	 */
	public static boolean isScreenshotMode() {
		return screenshotMode;
	}

	/**
	 * Running right after an update.
	 */
	public static boolean isNewUpdate() {
		if (mode == RunMode.NEW_UPDATE)
			return true;
		return false;
	}

	/**
	 * Running in system mode.
	 */
	public static boolean isSystemMode() {
		if (mode == RunMode.SYSTEM)
			return true;
		return false;
	}

	/**
	 * True only once main has created the ApplicationSingleton, which happens in regular, startup
	 * and new-update modes.
	 */
	public static boolean hasMainWindow() {
		if (as != null)
			return true;
		return false;
	}

	/**
	 * True for the three modes that create the ApplicationSingleton in main; false for configure,
	 * setup, system and hardware-wizard modes.
	 */
	public static boolean isImportingMode() {
		if (mode == RunMode.STARTUP || mode == RunMode.REGULAR
				|| mode == RunMode.NEW_UPDATE)
			return true;
		return false;
	}

	private enum RunMode {
		REGULAR, STARTUP, NEW_UPDATE, CONFIGURE, SETUP, SYSTEM, HARDWARE_WIZARD
	}

	public static void main(String[] args) throws Exception {
		// With no arguments, TOVARGS is split on single spaces: "--startup --load a.tova" gives
		// the list [--startup, --load, a.tova].
		List<String> argsList = Arrays.asList(args);
		if (argsList.isEmpty()) {
			String value = System.getenv("TOVARGS");
			if (value != null) {
				argsList = Arrays.asList(value.split(" "));
			}
		}
		// The first flag in this fixed order wins regardless of position, so "--setup --startup"
		// selects STARTUP.
		if (argsList.contains("--startup")) {
			mode = RunMode.STARTUP;
		} else if (argsList.contains("--configure")) {
			mode = RunMode.CONFIGURE;
		} else if (argsList.contains("--setup")) {
			mode = RunMode.SETUP;
		} else if (argsList.contains("--updated")) {
			mode = RunMode.NEW_UPDATE;
		} else if (argsList.contains("--system")) {
			mode = RunMode.SYSTEM;
		} else if (argsList.contains("--hw")) {
			mode = RunMode.HARDWARE_WIZARD;
		} else {
			mode = RunMode.REGULAR;
		}

		if (argsList.contains("--ignoreFirmwareVersion")) {
			USBD.dontCheckFirmware();
		}

		// The token after --load names the file to load; a --load at the very end has nothing
		// after it and is ignored.
		int i = argsList.indexOf("--load");
		if (i >= 0) {
			if (argsList.size() > (i + 1)) {
				ApplicationSingleton.setFileToLoad(argsList.get(i + 1));
			}
		}

		// System mode uses shared logging and exits in the finally block whether or not the
		// preference writes fail, so nothing below runs in this mode.
		if (mode == RunMode.SYSTEM) {
			LoggerSettings.initSharedLogging();
			Logger.getLogger(UI.class).info("Running in system mode.");
			try {
				AdminPrefs.writeDefaults();
				SystemPrefs.get().updatePrefsFor82();
				if (Platform.isWindows()) {
					CheckForSession.touchUSBD();
				}
				Logger.getLogger(UI.class).info(
						"Exiting from System mode");
			} catch (Exception e1) {
				Logger.getLogger(UI.class).error("Error!", e1);
			} finally {
				System.exit(0);
			}
		}

		// Logging is initialised before the logger field is assigned, and default preferences are
		// written before anything below reads them.
		LoggerSettings.initLogging();
		Prefs.writeDefaultPrefs(Prefs.getPrefs());
		SystemPrefs.writeDefaultPrefs(SystemPrefs.get());
		logger = Logger.getLogger(UI.class);
		logger.info("Starting application.");

		// The look and feel is set on the event thread and main waits for it, so the password
		// prompt and later dialogs use it; a failure keeps the default look.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager
							.getSystemLookAndFeelClassName());
				} catch (Exception ignored) {
				}
			}
		});

		logger.warn("Running in " + mode.toString() + " mode");

		// STARTUP and NEW_UPDATE fall through into REGULAR, so all three create the
		// ApplicationSingleton, the first two after a Windows PTE cleanup.
		switch (mode) {
		case STARTUP:
		case NEW_UPDATE:
			if (Platform.isWindows()) {
				// clean up previous pte if needed
				cleanUpPTEBoot();
			}
			// no break
		case REGULAR:
			as = new ApplicationSingleton();
			break;
		default:
			break;
		}

		// Check for screenshot mode
		int index = argsList.indexOf("--screenshot") + 1;
		// indexOf gives -1 when the flag is absent, so index 0 means no flag; the upper bound
		// requires a path to follow the flag.
		if (index > 0 && index < argsList.size()) {
			screenshotMode = true;
			TOVAWindowHelper.setScreenshotPath(argsList.get(index));
		}

		// Startup mode quits at once unless justCheckUSBD reports a session.
		if (isStartupMode()) {
			if (!CheckForSession.justCheckUSBD())
			{
				logger.info("No session for startup found. Application will exit.");
				System.exit(0); // quit immedietly
			}
		}

		// password
		CheckPassword cp = new CheckPassword(AdminPrefs.getPrefs().getPassword());
		// Created once outside the loop, so the invalid-password text set after a wrong entry is
		// shown in the next prompt.
		JLabel label = new JLabel("");
		// The prompt loop runs only when isPassword reports that a password is set.
		boolean checkIt = cp.isPassword();
		while (checkIt) {
			final JPasswordField pf = new JPasswordField();
			final JOptionPane op = new JOptionPane(new Object[] { label, pf },
					JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			final JDialog dialog = op.createDialog(null, "Password");
			// Moves focus to the password field once the dialog is shown, so the user can type
			// without clicking.
			dialog.addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {
					pf.requestFocusInWindow();
				}
			});
			dialog.setVisible(true);
			// closing the dialog leaves no Integer value
			Object value = op.getValue();
			int ret = value instanceof Integer ? (Integer) value : JOptionPane.CLOSED_OPTION;
			dialog.dispose();
			// Cancel or closing the dialog exits the application; only a matching password leaves
			// the loop.
			if (ret != JOptionPane.OK_OPTION)
				System.exit(0);
			if (cp.check(new String(pf.getPassword())))
				break;
			label
					.setText("<html><font color=red>Password invalid. Please try again.</font>");
			pf.setText("");
		}

		// The boot configuration is checked only on Windows and only for the modes that create the
		// main window.
		if (Platform.isWindows()) {
			switch (mode) {
			case REGULAR:
			case STARTUP:
			case NEW_UPDATE:
				checkBootConfiguration();
				break;
			default:
				/*
				 * The safest thing we can do is to leave the computer alone.
				 */
				break;
			}
		}

		// For Throwables that are not Exceptions, the handler removes itself and disposes every
		// open frame before showing the error dialog; ordinary exceptions only show the dialog.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, final Throwable e) {
				if (!(e instanceof Exception)) {
					Thread.setDefaultUncaughtExceptionHandler(null);
					for (Frame f : Frame.getFrames()) {
						f.dispose();
					}
				}
				new ErrorDialog(e);
			}
		});

		// CONFIGURE and HARDWARE_WIZARD return from main once their window is opened, while SETUP
		// calls System.exit right after constructing the preferences frame.
		if (mode == RunMode.CONFIGURE) {
			new ConfigurationWizard();
			return;
		}

		if (mode == RunMode.HARDWARE_WIZARD) {
			HardwareWizard.launchToPanel2();
			return;
		}

		if (mode == RunMode.SETUP) {
			new PreferencesFrame(true);
			System.exit(0);
		}

		// Only regular, startup and new-update modes reach this point.
		new SubjectsFrame();
		if (Platform.isMac()) {
			MacOpenAdapter.installOpenHandler(logger);
		}

		if (mode == RunMode.NEW_UPDATE) {
			NewUpdate.check();
		}
	}

	/**
	 * Cleans up a previously prepared PTE boot
	 * 
	 */
	private static void cleanUpPTEBoot() {
		// Called only on Windows in startup and new-update modes, before the ApplicationSingleton
		// is created; the booter kind follows the service-enabled preference.
		PTEBooter pb = null;
		SystemPrefs prefs = SystemPrefs.get();
		if (prefs.getServiceEnabled())
			pb = new ServiceBooter(null);
		else
			pb = new ServicelessBooter();
		String state = pb.getPreparedState(isStartupMode());
		SystemPrefs.BootMethod bm = prefs.getBootMethod();

		if (bm != SystemPrefs.BootMethod.BOOT_MENU
				&& !state.equals("FALSE")) {
			// the boot menu leaves the configuration alone;
			// other methods still prepared are undone
			pb.cleanUp();
		}
	}

	/**
	 * Checks machines pte config. Ask user if yes. Cancel pte depending on
	 * answer
	 * 
	 */
	private static void checkBootConfiguration() {
		PTEBooter pb = null;
		SystemPrefs prefs = SystemPrefs.get();
		if (prefs.getServiceEnabled())
			pb = new ServiceBooter(null);
		else
			pb = new ServicelessBooter();
		String state = pb.getPreparedState(isStartupMode());
		// "TRUE" prompts the user, "FALSE" and "PERMANENTLY" pass quietly, and any other string is
		// logged as a failed query.
		if (state.equals("TRUE")) {
			char ret = TOptionPane
					.showOptionDialog(
							null,
							NarrowOptionMessage
									.get("Your system is currently prepared to reboot to the PTE for testing. The application cannot run now unless you cancel this PTE session.\n\nWould you like to reboot your system now or cancel this PTE session?"),
							"Prepared for PTE",
							new TButton[] {
									new TButton("Reboot", 'r'),
									new TButton(
											"Exit the T.O.V.A.",
											'e'),
									new TButton("Cancel PTE session", 'c') },
							'r', 'c', Dialog.ModalityType.DOCUMENT_MODAL);
			// 'r' has no break, so if reboot returns it falls into the exit; 'e' and any other
			// value also exit, and only 'c' reaches the cleanup below.
			switch (ret) {
			case 'r':
				pb.reboot();
			case 'e':
				System.exit(0);
			case 'c':
				break;
			default:
				System.exit(0);
			} // end switch
			// Reached only by the cancel choice; the flag is recorded before cleanUp undoes the
			// prepared boot.
			pteCanceled = true;
			pb.cleanUp();
		} else if (!state.equals("FALSE") && !state.equals("PERMANENTLY")) {
			logger.warn("'PREPARED' command failed in " + mode.toString()
					+ " mode");
		}
	}

}
