/*
 * Starts the desktop application. It sets up logging, handles the --startup, --screenshot, --setup
 * and --updated switches, and asks for the admin password when one is set. On Windows it then asks
 * a local service whether the system is prepared for test mode. Only after these checks does it
 * install a global exception handler and open either the preferences frame in setup mode or the
 * subjects frame. Several branches end the process with System.exit(0).
 */
package com.beldevia.ui;

import com.beldevia.data.AdminPrefs;
import com.beldevia.util.ApplicationSingleton;
import com.beldevia.util.CheckPassword;
import com.beldevia.util.LoggerSettings;
import com.beldevia.util.Platform;
import com.beldevia.util.ServiceConnect;

import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class UI {
	/* Kept referenced for the lifetime of the application. */
	public static ApplicationSingleton as;
	
	public static void main(String[] args) throws Exception {

		LoggerSettings.update();// updates logging if it needs to be
		final Logger logger = Logger.getLogger(UI.class);
		logger.info("Starting application.");

		// Look for uncredited sessions
		java.util.List<String> argsList = Arrays.asList(args);
		// In startup mode the process exits at once unless an uncredited session is waiting.
		if (argsList.contains("--startup")){
			logger.info("Startup mode");
			if (! USBDSessionFrame.justCheckUSBD() ) {
				logger.info("No uncredited session found. Application will exit.");
				System.exit(0);
			}
		}

		//Set a "screenshot" location.
		int index = argsList.indexOf("--screenshot")+1;
		if (index > 0 && index < argsList.size()){
			TOVAWindowHelper.setScreenshotPath(argsList.get(index));
		}

		/* Check if the application is already running */
		as = new ApplicationSingleton();

		CheckPassword cp = new CheckPassword(AdminPrefs.getPrefs().getPassword());
		JLabel label = new JLabel("");
		boolean checkIt = cp.isPassword();
		// Loops until the password matches. Cancel or close exits the process, and each wrong try
		// shows the red message in the reused label and clears the field.
		while(checkIt){
			// Create Input field
			JPasswordField pf = new JPasswordField();

			final JOptionPane op = new JOptionPane(
					new Object[]{label,pf},
					JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			final JDialog dialog = op.createDialog(null, "Password");

			// Focus is requested once the dialog is shown, so typing goes straight into the
			// password field.
			dialog.addComponentListener(new ComponentAdapter() {
			    public void componentShown(ComponentEvent e) {
			        pf.requestFocusInWindow();
			    }
			});
			dialog.setVisible(true);

			Integer ret = (Integer)op.getValue();
			dialog.dispose();

			// Closing the dialog leaves a null value, which is handled like Cancel.
			if(ret == null || ret != JOptionPane.OK_OPTION)
				System.exit(0);
			if (cp.check(new String(pf.getPassword()))) //Its correct break out
				break;
			label.setText("<html><font color=red>Password invalid. Please try again.</font>");
			pf.setText("");
		}

		// If the system look and feel cannot be applied, the failure is ignored and the default
		// look stays.
		try{UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());}
		catch(Exception e){};

		if (Platform.isWindows()){
			String response = new ServiceConnect().SendCommand("PREPARED");
			// An error reply is reported but start-up goes on, since only the exact reply "TRUE"
			// enters the branch below.
			if (response.startsWith("ERROR")) { displayError("Test Mode check failed.",response); }
			if (response.equals("TRUE")){
				java.lang.Object[] options = {"Reboot", "Exit the T.O.V.A.", "Cancel Test Mode"};
				int ret = JOptionPane.showOptionDialog(null,
												  NarrowOptionMessage.get("The JUI cannot run while the system is prepared for Test mode.\n\n" +
														  					"Would you like to reboot your system now?"),
												  "Prepared for Test mode",
												  JOptionPane.YES_NO_CANCEL_OPTION,
												  JOptionPane.QUESTION_MESSAGE,
												  null,
												  options,
												  1);
				// The default case covers "Exit" (index 1) and closing the dialog (-1), and both
				// end the process. Only a successful cleanup sets "CANCELED", the one outcome that
				// lets start-up continue.
				switch(ret){
					default://Do nothing, any option
						response = "DONE";
						break;
					case 0://Reboot
						response = new ServiceConnect().SendCommand("REBOOT");
						if (!response.equals("DONE"))
							displayError("Reboot failed.\n", response);
						break;
					case 2://Cancel Test Mode
						response = new ServiceConnect().SendCommand("CLEANUP");
						if (response.equals("DONE"))
							response = "CANCELED";
						else
							displayError("Cleanup failed.", response);
						break;
				}
				if (!response.equals("CANCELED"))//If no error, exit.
					System.exit(0);
			}
		}

		// add a handler for all exceptions
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				// For throwables that are not Exceptions, this handler is removed and every frame
				// is disposed before the dialog is shown; ordinary exceptions only get the dialog.
				if (!(e instanceof Exception)) {// this may be serious
					Thread.setDefaultUncaughtExceptionHandler(null);
					for (Frame f : Frame.getFrames()) {
						f.dispose();
					}
				}
				new ExceptionDialog(e);
			}
		});

		//Start setup mode (accessed w/-setup argument)
		if(Arrays.asList(args).contains("--setup")){
			logger.info("Setup mode");
			new PreferencesFrame(true); //Open PreferencesFrame in Setup mode.
			// Setup mode returns here, so the subjects frame and the update screen are skipped.
			return;
		}
		else
			new SubjectsFrame();

		//Check if we run the new update splash screen.
		if(Platform.isWindows() && argsList.contains("--updated"))
		{
			logger.info("New update mode");
			new NewUpdate();
		}
	}

	private static void displayError(String message, String response) {
		new ErrorDialog(message,
			"There was an error communicating with the PTE Activation service." +
			"\n\n" + response,
			true);
	}
}
