/*
 * Provides the macOS update steps for the update monitor by running two helper programs from
 * inside the installed application bundle. verify checks the downloaded installer's detached
 * signature with the bundled gpgv and its keyring, judging only by gpgv's exit code. installUpdate
 * runs the bundled updater and reads its output line by line until it sees an "Error." or
 * "Finished." line, then asks the user what to do next. Both methods depend on setupFile, which
 * the superclass sets when it reaches the update server.
 */
package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class UpdateMac extends UpdateMonitor {
	private static final Logger logger = Logger.getLogger(UpdateMac.class);
	/**
	 * The install directory and bundle name are passed to the updater as separate arguments, while
	 * contents hard-codes the same location so the helper programs are found in the installed
	 * bundle.
	 */
	private final String installDir = "/Applications/TOVA";
	private final String appName = "TOVA.app";
	private final String contents = "/Applications/TOVA/TOVA.app/Contents/";

	public UpdateMac() throws IOException {
		super();
	}

	/**
	 * Called by the superclass only after it has confirmed that setupFile exists; true means gpgv
	 * accepted the signature.
	 */
	protected boolean verify() {
		String Download = setupFile.getAbsolutePath();
		String gpgv = contents + "MacOS/gpgv";
		String keychain = contents + "Resources/public.gpg";

		logger.debug("Verifying: " + gpgv);
		logger.debug("From: " + Download);
		try {
			// Only the signature path is passed, so gpgv finds the signed data by dropping the
			// ".sig" suffix; the installer must therefore sit next to its signature in the temp
			// directory.
			String args[] = { gpgv, "--keyring", keychain, Download + ".sig" };
			logger.debug("Running '" + gpgv
					+ " --keyring " + keychain + " " + Download + ".sig" + "'");
			Process theProcess = Runtime.getRuntime().exec(args);

			// Both output streams are read on their own threads before waitFor, so the child is
			// not left blocked writing to a full, unread pipe.
			new StreamReader("mac-gpgv-logger", theProcess.getInputStream())
					.start();
			new StreamReader("mac-error-logger", theProcess.getErrorStream())
					.start();
			int exitCode = theProcess.waitFor();
			logger.debug("Exit code " + exitCode);
			// Any nonzero exit code, as well as any exception below, ends in false.
			if (exitCode == 0)
				return true;
		} catch (Exception e) {
			new ErrorDialog(e, "Verification Failed\nError on exec() method"
					+ "\n" + Download);
		}
		return false;
	}

	public void installUpdate() {
		// setupFile stays null until a server lookup has succeeded, and then there is nothing to
		// install.
		if (setupFile == null)
			return;

		String Download = setupFile.getAbsolutePath();
		String updater = contents + "MacOS/updater";

		logger.debug("Updating: " + updater);
		logger.debug("From: " + Download);
		try {
			// The updater receives the installer path, the bundle name and the target directory,
			// in that order.
			String args[] = { updater, Download, appName, installDir };
			logger.debug("Running '" + updater + " " + Download + " " + appName
					+ " " + installDir + "'");
			Process theProcess = Runtime.getRuntime().exec(args);

			// The updater reports its progress as text lines on its output.
			String line;
			BufferedReader updateProgress = new BufferedReader(
					new InputStreamReader(theProcess.getInputStream()));
			try {
			new StreamReader("mac-error-logger", theProcess.getErrorStream())
					.start();
			// If the output ends without either marker line, the method returns without any
			// dialog.
			while ((line = updateProgress.readLine()) != null) {
				logger.debug(line);
				// substring(7) skips "Error." and the one character after it, so "Error. disk
				// full" shows as "disk full".
				if (line.startsWith("Error.")) {
					if (JOptionPane.showConfirmDialog(null,
							"Update failed: " + line.substring(7)
									+ " Install TOVA update " + Download
									+ " manually?", "Update Failed",
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						String[] openargs = { "open", Download };
						Runtime.getRuntime().exec(openargs);
					}
					return;
				} else if (line.startsWith("Finished.")) {
					if (JOptionPane.showConfirmDialog(null,
							"Update succeeded. Close and restart the application?",
							"Update Succeeded", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						// launchctl loads a job description from the bundle's Resources before
						// System.exit, so it is registered while this process is still running.
						String[] loadargs = {
								"launchctl",
								"load",
								contents
										+ "Resources/com.beldevia.RestartTOVA.plist" };
						Runtime.getRuntime().exec(loadargs);
						System.exit(0);
					}
					return;
				}
			}
			} finally {
				updateProgress.close();
			}
		} catch (Exception e) {
			new ErrorDialog(e, "Update Failed\nError on exec() method"
					+ updater + "\n" + Download);
		}
	}
}
