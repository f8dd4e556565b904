/*
 * Switches the Windows XP power scheme to one named "TOVA" with standby disabled, and later
 * restores the user's scheme, by running powercfg and parsing its text output. The name of the
 * scheme active beforehand is stored in Prefs by the constructor and by disable. enable reads that
 * name back, reactivates it if "TOVA" is current, and deletes "TOVA". Both disable and enable act
 * only on XP with admin rights.
 */
package com.beldevia.util;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.ui.ErrorDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class SleepMode {
	/**
	 * The name is recorded here so that enable can restore it later. It is never overwritten with
	 * "TOVA" itself, so a restart while "TOVA" is active keeps the earlier name.
	 */
	public SleepMode() {
		if (Platform.isXP()) {
			String name = getPowerCfgName();
			
			if (!name.isEmpty() && !name.equals("TOVA")) {
				Prefs.getPrefs().setLastPowerCfg(name);
			}
		}
	}
	
	private final static Logger logger = Logger.getLogger(SleepMode.class);
	
	public static void disable() {
		logger.info("Asking to disable sleep mode...");
		
		if (Platform.isXP() && AdminPrefs.getPrefs().isAdmin()) {
			if (!isSleepEnabled()) {
				logger.info("- Sleep mode does not appear to be enabled.");
				return;
			}
			
			String name = getPowerCfgName();
			
			if (!name.isEmpty() && !name.equals("TOVA")) {
				Prefs.getPrefs().setLastPowerCfg(name);
				logger.info("- Creating alternative power cfg...");
				
				// The scheme is created, made active, given zero AC and DC standby timeouts, and
				// then set active again, in that order.
				doPowerCfgCommand("/c TOVA");
				doPowerCfgCommand("/setActive TOVA");
				doPowerCfgCommand("/x TOVA /standby-timeout-ac 0");
				doPowerCfgCommand("/x TOVA /standby-timeout-dc 0");
				doPowerCfgCommand("/s TOVA");
			}
			else {
				logger.info("- Sleep mode is already disabled.");
			}
		}
		else {
			logger.info("- Can't disable sleep mode.");
		}
	}
	
	private static void doPowerCfgCommand(String command) {
		// -99 is logged when exec or waitFor throws, because no exit code was obtained.
		int ret = -99;
		
		logger.info("- Starting powercfg command '" + command + "'");
		
		try {
			// The command is split on single spaces into separate arguments, so each
			// space-separated word becomes one argument.
			final Process process = Runtime.getRuntime().exec(("powercfg " + command).split(" "));
			ret = process.waitFor();
		} 
		catch (Exception e) {
			new ErrorDialog(e);
		}
		
		logger.info("- Exit code = " + ret);	
	}
	
	public static void enable() {
		logger.info("Re-enable sleep mode...");
		
		if (Platform.isXP() && AdminPrefs.getPrefs().isAdmin()) {
			final String lastPowerCfgName = Prefs.getPrefs().getLastPowerCfg();
			
			logger.info("- Previous configuration found - '" + lastPowerCfgName + "'");
			
			final String name = getPowerCfgName();
			
			// Nothing is restored if either name is empty, meaning the current scheme could not be
			// read or no earlier scheme was saved.
			if (!name.isEmpty() && !lastPowerCfgName.isEmpty()) {
				if (name.equals("TOVA")) {
					doPowerCfgCommand("/s \"" + lastPowerCfgName + "\"");
				}
				
				// The "TOVA" scheme is deleted only after another scheme has been made active.
				doPowerCfgCommand("/d TOVA");
			}			
		}
		else {
			logger.info("- Can't disable/enable sleep mode.");
		}
	}

	public static String getPowerCfgName() {
		Process process = null;
		String output = "";
		final String[] args = ("powercfg /q").split(" ");
		
		try {
			process = Runtime.getRuntime().exec(args);
			final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;

			while ((line = in.readLine()) != null) {
				if (!line.isEmpty()) {
					output += line + "\r\n";
				}
			}
			
			in.close();
			process.getOutputStream().close();
			process.getErrorStream().close();
			process.waitFor();
		} 
		catch (Exception e) {
			new ErrorDialog(e);
		}
		finally {
			if (process != null) {
				process.destroy();
			}
		}
		
		logger.debug("Output = " + output);
		
		// Searching for "\nName" matches only a line that starts with Name. Adding 5 below skips
		// those five characters, so "\nName   Home/Office Desk\r\n" gives "Home/Office Desk" after
		// trim removes the padding and the \r.
		final int nameIndex = output.indexOf("\nName");
		
		if (nameIndex < 0) {
			logger.debug("- Couldn't find name field");
			return "";
		}
		
		final int lineEnd = output.indexOf("\n", nameIndex + 1);
		
		if (lineEnd < 0) {
			logger.debug("- Couldn't find new line");
			return "";
		}
		
		logger.debug(nameIndex + " or " + lineEnd);
		
		final String field = output.substring(nameIndex + 5, lineEnd).trim();

		logger.info("Current power configuration = '" + field + "'");
		
		return field;
	}
	
	public static boolean isSleepEnabled() {
		if (!Platform.isXP())
			return false;
		
		Process process = null;
		String output = "";
		final String[] args = ("powercfg /q").split(" ");
		
		try {
			process = Runtime.getRuntime().exec(args);
			final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;

			while ((line = in.readLine()) != null) {
				if (!line.isEmpty()) {
					output += line + "\r\n";
				}
			}
			
			in.close();
			process.getOutputStream().close();
			process.getErrorStream().close();
			process.waitFor();
		} 
		catch (Exception e) {
			new ErrorDialog(e);
		}
		finally {
			if (process != null) {
				process.destroy();
			}
		}
		
		logger.debug("Output = " + output);
		
		// Splitting on \r leaves each piece starting with \n, but without a trailing \r, so
		// endsWith("Never") still matches the value at the end of the line.
		final String[] lines = output.split("\r");
		int i = 0;
		boolean sleepEnabled = false;
		
		for (i = 0; i < lines.length; ++i) {
			final String line = lines[i];
			
			// Sleep counts as enabled when any AC standby or hibernate line has a value other than
			// "Never". DC lines are ignored here.
			if ((line.contains("standby") || line.contains("hibernates")) && line.contains("(AC") && !line.endsWith("Never")) {
				sleepEnabled = true;
			}
		}
		
		logger.debug("Sleep is " + (sleepEnabled ? "" : "not ") + "enabled.");
		
		return sleepEnabled;
	}
}
