/*
 * Parses command-line flags into a single run mode, then starts the application in stages: logging
 * and default preferences, look and feel, optional screenshot and file-to-load settings, a
 * repeated password prompt, a Windows-only check with a service for a prepared PTE reboot, and a
 * default uncaught-exception handler, before opening the window for that mode. The static mode,
 * pteCanceled and screenshotMode fields are set here in main and read elsewhere through the static
 * query methods, so those queries only give meaningful answers after main has assigned them.
 * SYSTEM mode writes admin defaults and exits before any window appears, and startup mode exits
 * early when no session is found.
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
import com.beldevia.util.Platform;
import com.beldevia.util.ServiceConnect;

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
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/** 
 * Main method for the T.O.V.A. application. 
  */
public class UI {

    /**
     * Exactly one mode is chosen per launch; main tests the flags in a fixed priority order.
     */
    private static enum RunMode {REGULAR, STARTUP, NEW_UPDATE, CONFIGURE, SETUP, SYSTEM}
    /**
     * Created once in main after logging and preferences are initialised, so it is null before
     * that point.
     */
    public static ApplicationSingleton as;
    /**
     * Set true only when the user picks the cancel-PTE option in main, which is what lets main
     * continue past that dialog instead of exiting.
     */
    private static boolean pteCanceled = false;
    public static boolean didCancelPTE() {
    	return pteCanceled;
    }
    private static boolean screenshotMode = false;
    /**
     * Null until main assigns it, so isStartupMode and isImportingMode both return false before
     * main runs.
     */
    private static RunMode mode;
    public static boolean isStartupMode() {
    	if (mode == RunMode.STARTUP)
    		return true;
    	else
    		return false;
    }
    
    public static boolean isScreenshotMode() {
    	return screenshotMode;
    }
    /**
     * True for the modes that end in the SubjectsFrame branch of main; false for CONFIGURE, SETUP
     * and SYSTEM, and before mode is set.
     */
    public static boolean isImportingMode() {
    	if (mode == RunMode.STARTUP || mode == RunMode.REGULAR ||
    			mode == RunMode.NEW_UPDATE)
    		return true;
    	else
    		return false;
    }
    
    public static final String FAKE_SERIAL_NUMBER = "20000";
    public static void main(String[] args) throws Exception {
    	// Flags are checked in this order, so when several are given the first match wins:
    	// "--startup --setup" yields STARTUP.
    	List<String> argsList = Arrays.asList(args);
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
        } else
        	mode = RunMode.REGULAR;
        
        if (argsList.contains("--ignoreFirmwareVersion")) {
        	USBD.dontCheckFirmware();
        }
        
        // The argument right after --load is taken as the file path; a trailing --load with
        // nothing after it is ignored.
        int i = argsList.indexOf("--load");
        if (i >= 0 && argsList.size() > i+1)
        	ApplicationSingleton.setFileToLoad(argsList.get(i+1));
        
        // SYSTEM mode uses the shared logging setup, writes admin defaults and exits before user
        // preferences, look and feel or any window are touched.
        if (mode == RunMode.SYSTEM) {
        	LoggerSettings.initSharedLogging();
        	Logger.getLogger(UI.class).info("Running in system mode.");
        	AdminPrefs.writeDefaults();
        	System.exit(0);
        }
        
        LoggerSettings.initLogging();
        Prefs.writeDefaultPrefs(Prefs.getPrefs());
        SystemPrefs.writeDefaultPrefs(SystemPrefs.get());
        Logger logger = Logger.getLogger(UI.class);
        logger.info("Starting application.");
        
        try {
        	// Any failure to switch to the system look and feel is swallowed, leaving the default
        	// Swing look in place.
        	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {}
        
        logger.info("Running in "+mode.toString()+" mode");
        
       
        as = new ApplicationSingleton();
        
        // indexOf gives -1 when the flag is absent, so index is 0 and the test fails; a trailing
        // "--screenshot" gives index == size and is skipped too. With args [--screenshot, out],
        // index is 1 and the path is "out".
        int index = argsList.indexOf("--screenshot")+1;
        if (index > 0 && index < argsList.size()) {
        	screenshotMode = true;
        	TOVAWindowHelper.setScreenshotPath(argsList.get(index));
        }
        
        if (isStartupMode()) {
        	// In startup mode the application exits quietly unless CheckForSession.justCheckUSBD
        	// reports a session.
        	if (!CheckForSession.justCheckUSBD()) {
        		logger.info("No session for startup found. Application will exit.");
        		System.exit(0);
        	}
        }
       
        
        CheckPassword cp = new CheckPassword(AdminPrefs.getPrefs().getPassword());
        final JLabel label = new JLabel("");
        
        // keep asking until the password is correct or the user cancels
        boolean checkIt = cp.isPassword();
        while (checkIt) {
        	
	        final JPasswordField pf = new JPasswordField();
	        JOptionPane op = new JOptionPane(new Object[] { label, pf }, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
	        JDialog dialog = op.createDialog(null, "Password");
	        
	        // Focus is requested once the dialog is actually shown so the user can type straight
	        // into the password field.
	        dialog.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					pf.requestFocusInWindow();
					
				}
	        	
	        });
	        dialog.setVisible(true);
	        // getValue holds an Integer only when a button was pressed; closing the dialog leaves
	        // another value, treated as CLOSED_OPTION, so it exits just like Cancel.
	        int ret = (op.getValue() instanceof Integer) ? (Integer)op.getValue() : JOptionPane.CLOSED_OPTION; 
	        dialog.dispose();
	        if (ret != JOptionPane.OK_OPTION) {
	              System.exit(0);
	        }
	        // The label object is reused across iterations, so after a wrong entry the next dialog
	        // shows the red message above a cleared field.
	        if (cp.check(new String (pf.getPassword()))) break;
	        label.setText("<html><font color=red>Password invalid. Please try again.</font>");
	        pf.setText("");
        }
        
        
        // Skipped in SETUP mode; a "TRUE" answer means a PTE reboot is prepared, "FALSE" means
        // none, and any other answer is treated as a failed connection that is logged and reported
        // without stopping startup.
        if (Platform.isWindows() && mode != RunMode.SETUP) {
	    	String response = new ServiceConnectDialog(null, "PREPARED", "Checking PTE boot status...", 5, true).getResponse();
	    	if (response.equals("TRUE")) {
	    		char ret = TOptionPane.showOptionDialog(null,
	    				NarrowOptionMessage.get("Your system is currently prepared to reboot to the PTE for testing. " +
	    				"The application cannot run now unless you cancel this PTE session.\n\n" +
	    				"Would you like to reboot your system now or cancel this PTE session?"),
	    				"Prepared for PTE", new TButton[] {new TButton("Reboot", 'r'),
	    				new TButton("Exit the T.O.V.A.", 'e'), 
	    				new TButton("Cancel PTE session", 'c')}, 'r', 'c', Dialog.ModalityType.DOCUMENT_MODAL);
	    		
	    		// Only the 'c' choice sets pteCanceled, so it is the only one after which startup
	    		// continues, even if CLEANUP fails; 'r' sends REBOOT and then exits, and any other
	    		// choice exits directly.
	    		switch(ret) {
	    		case 'c':
	    			pteCanceled = true;
	    			response = ServiceConnect.sendCommand("CLEANUP");
	    			if (!response.equals("DONE")) {
	    				new ErrorDialog("The T.O.V.A. service failed to clean up PTE booting changes.", response);
	    			}
	    			break;
	    		case 'r':
	    			response = ServiceConnect.sendCommand("REBOOT");
	    			if (!response.equals("DONE")) {
	    				new ErrorDialog("Reboot failed.", response);
	    			}
	    			break;
	    		default:
	    			response = "DONE";
	    			break;
	    		}
	    		
	    		if (!pteCanceled)
	    			System.exit(0);
	    	} else if (!response.equals("FALSE")) {
	    		logger.warn("'PREPARED' command failed in "+mode.toString()+" mode");
	    		new ErrorDialog("Our attempts to connect to the \"TOVA 8 PTE Activation\" service failed. "+
	    				"It may have been stopped or failed to start and may be needed to boot to the PTE.",
	    				response);
	    	}
        }
        
        // For a Throwable that is not an Exception, the handler first unregisters itself and
        // disposes every open frame, so a later uncaught failure is not routed back here; in all
        // cases an ErrorDialog is shown.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				if (!(e instanceof Exception)) {
					Thread.setDefaultUncaughtExceptionHandler(null);
					for (Frame f : Frame.getFrames())
						f.dispose();
				}
				
				new ErrorDialog(e);
			}
        });
        
        // CONFIGURE opens the wizard; SETUP exits as soon as the PreferencesFrame constructor
        // returns; every other mode opens the subjects window, adds the open-file handler on Mac,
        // and on Windows after an update runs the install-log check.
        if (mode == RunMode.CONFIGURE) 
        	new ConfigurationWizard();
        else if (mode == RunMode.SETUP) {
        	new PreferencesFrame(true);
        	System.exit(0);
        } else {
        	new SubjectsFrame();
        	if (Platform.isMac())
        		MacOpenAdapter.installOpenHandler(logger);
        	if (Platform.isWindows() && mode == RunMode.NEW_UPDATE)
        		new UpdateErrorFrame();
        }
    }
}
