package com.beldevia.util;

import com.beldevia.data.SystemPrefs;
import com.beldevia.ui.ErrorDialog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * ServicelessBooter - Performs the operations used to boot into the PTE.
 * 
 * It calls boot-prepare.exe
 *
 */
public class ServicelessBooter implements PTEBooter {

	private static final Logger logger = Logger.getLogger(ServicelessBooter.class);
	/**
	 * callBootPrepare
	 * 	- Runs boot-prepare.exe with the given argument and returns its exit code, or -100 on failure
	 */
	static public int callBootPrepare(String arg, boolean runAsAdmin)
	{
		try {
			/* Prepare the boot-prepare command */
			Process proc = FileUtility.runTool("boot-prepare.exe", arg, runAsAdmin);

			// Standard output is drained before waitFor so a full pipe cannot stall the child
			// process.
			InputStream stdout = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(stdout);
			BufferedReader br = new BufferedReader(isr);
			try {

			// Then read the process's output
			String text = "";
			String line = null;
			while ( (line = br.readLine()) != null) {
				text += line + "\n";
			}
			logger.debug(text);

			// Finally, give the return code
			return proc.waitFor();
			} finally {
				for (Closeable c : new Closeable[] { br, proc.getErrorStream(), proc.getOutputStream() })
					IOUtils.closeQuietly(c, e -> logger.debug("Could not close boot-prepare stream", e));
			}

		}
		catch (Exception e) {
			logger.error("- Error calling 'boot-prepare " + arg + "'",e);
		}
		// -100 marks a failure to run or read the tool, apart from its own exit codes.
		return -100;
	}
	
	/**
	 * Prepares the system to boot into the PTE
	 */
	public boolean prepare(){
		// The exit code of -p is ignored. Success is judged by a follow-up -i query that must
		// return 1.
		callBootPrepare("-p", true);
		return checkBootStatus("preparing the system to boot the PTE", 1);
	}
	/**
	 * Returns the system boot and logon settings to normal
	 */
	public boolean cleanUp(){
		callBootPrepare("-c", true);
		return checkBootStatus("restoring the system after booting the PTE", 2);
	}	
	/**
	 * just reboots the system
	 */
	public void reboot() {
		try {
			Platform.reboot();
		} catch ( IOException e ) {
			new ErrorDialog( e, "Failed to reboot for PTE. You may reboot your system manually.");
		}
	}
	public boolean isPrepared(){
		int exitCode = callBootPrepare("-i", false);
		// AUTOMATIC needs 1 and BOOT_MENU needs 3. Any other method counts as prepared whatever
		// the code, even -100.
		switch (SystemPrefs.get().getBootMethod()) {
		case AUTOMATIC: 
			if (exitCode == 1) return true;
			else return false;
		case BOOT_MENU:
			if (exitCode == 3) return true;
			else return false;	
		default:
			return true;
		}
		
	}
	
	public String getPreparedState(boolean isStartup){
		int exitCode = callBootPrepare("-i", false);
		// The -i exit codes are 1 = prepared, 2 = not prepared, 3 = permanent.
		switch (exitCode) {
		case 1: return PTEBooter.PREPARED;
		case 2: return PTEBooter.NOT_PREPARED;
		case 3: return PTEBooter.PERMANENT_BOOT_MENU;
		default: return "ERROR: Unexpected exit code - " + exitCode;
		}
	}
	
	public boolean isPermanent() {
		int exitCode = callBootPrepare("-i", false);
		if (exitCode == 3) return true;
		else return false;
	}
	
	/**
	 * setupBootMenu
	 * 	- sets the PTE to an alias in the boot menu
	 */
	public boolean setupBootMenu() {
		callBootPrepare("-b", true);
		// Expects 3, the same code isPermanent() treats as permanent.
		return checkBootStatus("setting up the permanent boot menu", 3);
	}
	
 	/**
 	 * Does a final check to make sure boot-prep was able to set up 
 	 */
	private boolean checkBootStatus( String process, int expected ){
		// Each check starts another boot-prepare run.
		int code = callBootPrepare("-i", false);
		
		if( code != expected ){
			// A mismatch shows the log tail in a dialog, and the method still returns false.
			new ErrorDialog("There was a problem " + process + ".\n\n" + 
							"Expected " + expected + ", got " + code + ".", getBootPrepareError());
		}
		
		return (code == expected);
	}
	
	/**
	 * Grab the error message from the log file at the end of the text
	 */
	private String getBootPrepareError() {
		String lastEntries;
		try { 
			lastEntries = FileUtility.readTextFile(Platform.getBootPrepareLogPath());
		}
		catch( Exception e ) { 
			return "Could not read Boot-Prepare log - '" + Platform.getBootPrepareLogPath(); 	
		}

		// Keeps only the latest run's section, or the whole log if the marker is absent.
		int startIndex = lastEntries.lastIndexOf("### Begin Boot-Prepare");
		if( startIndex == -1 ) return lastEntries;
		return lastEntries.substring(startIndex);
	}
}
