/*
 * Verifies and installs a downloaded macOS update by running helper programs bundled inside the
 * installed application. verify checks the download's signature with the bundled gpgv and a public
 * keyring, and succeeds only on exit code 0. update runs the bundled updater and reads its output
 * line by line. An "Error." line offers to open the disk image for a manual update, and a
 * "Finished." line offers to restart through launchctl and then exits.
 */
package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class UpdateMac extends DownloadUpdate {
	private static final Logger logger = Logger.getLogger(UpdateMac.class);

	private final String installDir = "/Applications/TOVA";
	private final String appName = "TOVA.app";
	/**
	 * All helper paths are built from this fixed install location, so the bundled tools are found
	 * only when the application is installed there.
	 */
	private final String contents = installDir + "/" + appName + "/Contents/";

	public UpdateMac() throws IOException {
		super();
	}

	@Override
	public boolean verify() {
		if (setupFile == null)
			return false;

		final String Download = setupFile.getAbsolutePath();
		final String gpgv = contents + "MacOS/gpgv";
		final String keychain = contents + "Resources/public.gpg";

		logger.debug("Verifying: " + gpgv);
		logger.debug("From: " + Download);

		try {
			// The signature path is the download's path with ".sig" appended, so the signature
			// must sit beside the downloaded file under that name.
			final String[] args = { gpgv, "--keyring", keychain,
					Download + ".sig" };

			logger.debug("Running '" + gpgv + " --keyring " + keychain + " "
					+ Download + ".sig'");

			final Process theProcess = Runtime.getRuntime().exec(args);

			// Consume output so subprocess doesn't block
			final StreamReader outputReader = new StreamReader(
					"mac-gpgv-logger", theProcess.getInputStream());
			outputReader.start();

			final StreamReader errorReader = new StreamReader(
					"mac-error-logger", theProcess.getErrorStream());
			errorReader.start();
			
			// Both pipes are already being drained on their own threads, so this wait cannot stall
			// on a full output buffer.
			final int exitCode = theProcess.waitFor();

			logger.debug("Exit code " + exitCode);

			if (exitCode == 0)
				return true;
			else
				return false;
		}
		catch (Exception e) {
			new ErrorDialog(e, "Verification Failed\nError on exec() method\n"
					+ Download);

			return false;
		}
	}

	@Override
	public void update() {
		if (setupFile == null)
			return;

		final String Download = setupFile.getAbsolutePath();
		final String updater = contents + "MacOS/updater";

		logger.debug("Updating: " + updater);
		logger.debug("From: " + Download);

		try {
			// The updater's arguments are the disk image, the application bundle name and the
			// directory to install into.
			final String[] args = { updater, Download, appName, installDir };

			logger.debug("Running '" + updater + " " + Download + " " + appName
					+ " " + installDir + "'");

			final Process theProcess = Runtime.getRuntime().exec(args);

			final BufferedReader updateProgress = new BufferedReader(
					new InputStreamReader(theProcess.getInputStream()));
			try {
			
			final StreamReader errorReader = new StreamReader(
					"mac-error-logger", theProcess.getErrorStream());
			errorReader.start();

			String line;

			// Standard output is read here on this thread rather than by a StreamReader, because
			// its lines drive the result. If the stream ends with neither marker, the method
			// returns silently.
			while ((line = updateProgress.readLine()) != null) {
				logger.debug(line);

				if (line.startsWith("Error.")) {
					// substring(7) skips the seven characters of "Error. ", so a line "Error. disk
					// full" is shown as "disk full".
					if (JOptionPane.showConfirmDialog(null, "Update failed: "
							+ line.substring(7) + " Open the disk image at "
							+ Download + " to update manually?",
							"Update Failed", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						final String[] openargs = { "open", Download };
						
						Runtime.getRuntime().exec(openargs);
					}
					
					return;
				}

				if (line.startsWith("Finished.")) {
					if (JOptionPane.showConfirmDialog(null,
							"Update succeeded. Close and restart the application?",
							"Update Succeeded", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						// The restart is handed to launchd through a bundled plist before this
						// process exits, so the relaunch does not depend on this JVM still
						// running.
						final String[] loadargs = {
								"launchctl",
								"load",
								contents
										+ "Resources/com.beldevia.RestartTOVA.plist" };
						Runtime.getRuntime().exec(loadargs);
					
						System.exit(0);
					}
					
					// Leaving the loop when the user declines the restart still closes the reader
					// in the finally block.
					break;
				}
			}
			} finally {
				updateProgress.close();
			}
		}
		catch (Exception e) {
			new ErrorDialog(e,
					"Update Failed\nError on exec() method" + updater + "\n"
							+ Download);
			return;
		}
	}
}
