/*
 * Applies a downloaded Windows installer. The local service checks the download's signature
 * through ServiceConnect. To update, two helper executables are copied from the Service folder
 * beside the jar into the temp directory, and the installer file is locked exclusively. The
 * helpers are then launched on the installer and this process exits, which releases the lock. Any
 * failure before the exit shows a dialog and leaves the application running.
 */
package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.NarrowOptionMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class UpdateWindows extends DownloadUpdate {
	/**
	 * Static, so the lock is not tied to this object. It is released if locking or launching the
	 * helpers fails; otherwise it lasts until the process exits.
	 */
	private static FileChannel fc;
	private static FileLock fl;
	private final static Logger logger = Logger.getLogger(UpdateWindows.class);

	private final String updaterFilename = "tova-updater.exe";
	private final String runThisFilename = "run-this.exe";

	public UpdateWindows() throws IOException {
		super();
	}

	private void copyFile(String aDestFile, String aSrcFile)
			throws IOException {
		// try-with-resources closes both streams even when a read or write throws. The loop copies
		// 8192 bytes at a time until read reports no more data.
		try (final FileInputStream in = new FileInputStream(new File(aSrcFile));
				final FileOutputStream out = new FileOutputStream(new File(
				aDestFile))) {

		final int blockSize = 8192;
		final byte[] data = new byte[blockSize];
		int n = 0;

		while ((n = in.read(data)) > 0)
			out.write(data, 0, n);
		}
	}

	// Returns the full path of the destination file.
	private String copyForUpdate(String sourceFile) throws IOException {
		String fullPath;

		try {
			// The helpers are looked up in a "Service" subfolder of the directory that holds the
			// jar.
			fullPath = new File(Platform.getJarPath().getParentFile(), "Service\\"
					+ sourceFile).getAbsolutePath();
		}
		catch (URISyntaxException ex) {
			// Returning null here, instead of throwing, is what the null check in update relies
			// on.
			new ErrorDialog(ex);
			
			return null;
		}

		// The temp path and the file name are simply joined, so the temp path must already end
		// with a separator.
		String destFile = Platform.getTempPath() + sourceFile;

		logger.debug("Copying updater file - '" + fullPath + "', '"
				+ destFile + "'");

		copyFile(destFile, fullPath);

		return destFile;
	}

	@Override
	public boolean verify() {		
		switchPanel(States.VERIFYING);
		verifyStatus.setText("Verifying downloaded update file...");

		// The command word and the path are joined with no separator. Only an exact "TRUE" reply
		// counts as verified, so an error string from ServiceConnect reads as a failed check.
		String response = ServiceConnect.sendCommand("VERIFY" + setupFile.getAbsolutePath());
		
		return response.equals("TRUE");
	}

	@Override
	public void update() {		
		if (setupFile == null)
			return;

		final String downloadedInstallExe = setupFile.getAbsolutePath();
		String updater, runThis;
		
		try {
			// Both helpers are copied before anything is locked, so a copy failure leaves the
			// installer untouched.
			updater = copyForUpdate(updaterFilename);
			runThis = copyForUpdate(runThisFilename);
		} catch (IOException e) {
			new ErrorDialog(e, "Update Failed\nCould not copy updater files.");
			return;
		}
		if (updater == null || runThis == null)
			return;
		
		fl = null;
		RandomAccessFile raf = null;

		 // Open the file and lock the file.
		try {
			final File file = new File(downloadedInstallExe);

			raf = new RandomAccessFile(file, "rw");
			fc = raf.getChannel();

			// Get an exclusive lock on the whole file
			fl = fc.tryLock();
			
			// tryLock returns null when another program holds an overlapping lock. Raising
			// UpdateLockException sends that case through the same dialog and cleanup as other
			// errors.
			if (fl == null)
				throw new UpdateLockException();
		} catch (Exception ex) {
			new ErrorDialog(ex, "Could not lock install for update.");
			if (raf != null)
				try { raf.close(); } catch (IOException e) { }
			return;
		}

		try {
			// run-this.exe is started with the updater's path and the installer's path as its
			// arguments.
			final String[] args = { runThis, updater, downloadedInstallExe };

			logger.debug("Running '" + args[0] + " '" + args[1] + " "
					+ args[2] + "'");

			Runtime.getRuntime().exec(args);
			
			logger.debug("Exiting the UI...");

			// The installer lock is released when the process exits here.
			System.exit(0);
		} catch (IOException e) {
			// raf was assigned in the locking block above, since a failure there returns early.
			// Closing it releases the channel and the lock before the error is reported.
			try { raf.close(); } catch (IOException ex) { }
			new ErrorDialog(e,
					"Update Failed.\nError on exec() method - '" + runThis
							+ "', '" + updater + "', '"
							+ downloadedInstallExe + "'");
			return;
		}
		
		File f = new File(updater);
		if (f.exists()) {
			new File(updater).delete();
		}
		f = new File(runThis);
		if (f.exists()) {
			new File(updater).delete();
		}
		

		JOptionPane.showMessageDialog(null, NarrowOptionMessage
				.get("T.O.V.A. updater could not be run"), "Update Failed",
				JOptionPane.ERROR_MESSAGE);

		logger.debug("'UPDATE' failed.");
	}
}
