/*
 * Installs a downloaded update on Windows. verify() checks the inherited setupFile against its
 * detached .sig file by running the bundled gpgv with the bundled public keyring. installUpdate()
 * falls back to a manual update when the service is not working. Otherwise it copies the updater
 * executable from the install's Service folder to the temp folder, locks the downloaded installer
 * through static fields, starts the updater with the installer path, and exits the JVM.
 */
package com.beldevia.util;

import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.SubjectsFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class UpdateWindows extends UpdateMonitor {
	private static final Logger logger = Logger.getLogger(UpdateWindows.class);
	
	private final String updaterFilename = "tova-updater.exe";
	private static FileChannel fc;
	private static FileLock fl;
	
	public UpdateWindows() throws IOException {
		
	}
	
	/**
	 * Destination comes first. The destination is truncated or created, then filled in 8 KB blocks
	 * until read() signals end of stream.
	 */
	private void copyFile(String aDestFile, String aSrcFile) throws IOException {
		try (FileInputStream in = new FileInputStream(new File(aSrcFile));
				FileOutputStream out = new FileOutputStream(new File(aDestFile))) {
		
			int blockSize = (8*1024); 
			byte [] data = new byte[blockSize];
			int n = 0;
			while ((n = in.read(data)) > 0){
				out.write(data, 0, n);
			}
		}
	}
	
	/**
	 * Returns the temp copy's path, or null after showing a dialog when the install path cannot be
	 * resolved, so callers must check for null. The file name is appended to getTempPath() with no
	 * separator added.
	 */
	private String copyForUpdate(String sourceFile) throws IOException {
		String fullPath = null;
		try {
			fullPath = new File(Platform.getInstallPath(), "Service\\"+sourceFile).getAbsolutePath();
		} catch (URISyntaxException ex) {
			new ErrorDialog(ex);
			return null;
		}
		String destFile = Platform.getTempPath()+sourceFile;
		
		logger.debug("Copying updater file - '"+fullPath+"', '"+destFile+"'");
		copyFile(destFile, fullPath);
		
		return destFile;
	}
	
	/**
	 * The signature is expected beside the download, e.g. setup.exe is checked against
	 * setup.exe.sig. Success needs both exit code 0 and the "Good signature" text, and any
	 * exception counts as failure.
	 */
	protected boolean verify() {
		String download = setupFile.getAbsolutePath();
		String gpgv;
		String keychain;
		try {
			gpgv = new File(Platform.getInstallPath(), "gpg\\gpgv.exe").getAbsolutePath();
			keychain = new File(Platform.getInstallPath(), "gpg\\public.gpg").getAbsolutePath();
		} catch (URISyntaxException e1) {
			new ErrorDialog(e1, "Couldn't find 'gpgv.exe'.");
			return false;
		}
		
		logger.debug("Verifying: "+gpgv);
		logger.debug("From: "+download);
		
		try {
			String[] args = new String[] { gpgv, "--keyring", keychain, download+".sig" };
			
			logger.debug("Running '"+gpgv+" --keyring "+keychain+" "+download+".sig'");
			Process p = Runtime.getRuntime().exec( args );
			
			String output = "";
			// stderr is read to the end before waitFor(), so a full pipe cannot stall gpgv. stdout
			// and stdin are opened here only so they get closed.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					InputStream pOut = p.getInputStream(); OutputStream pIn = p.getOutputStream()) {
				String line = null;
				while ((line = in.readLine()) != null) {
					// Blank lines are dropped and each kept line ends with CRLF, so the text check
					// matches within a single line.
					if(!line.isEmpty())
						output += line+"\r\n";
				}
			}
			int exitCode = p.waitFor();
			logger.debug("- Exit code "+exitCode);
			logger.debug("- GPG output - "+output);
			
			if( (exitCode == 0) && (output.contains("gpgv: Good signature")) ) {
				return true;
			} else {
				return false;
			}
		} 
		catch(Exception e)
		{
			new ErrorDialog(e, "Verification Failed\nError on exec() method\n"+download);
			return false;
		}
		
	}
	
	public void installUpdate() {
		if(setupFile == null)
			return;
		
		if(!ServiceMonitor.isWorking()) { // if the service isn't running we can't update
			logger.debug("Service is not available, so manually update.");
			UpdateMonitor.manualUpdate(false);
			logger.debug("Exiting the UI...");
			return;
		}
		
		String downloadedInstallExe = setupFile.getAbsolutePath();
		
		String updater = null;
		try {
			// copy the updater to the temp folder and run it from there
			updater = copyForUpdate(updaterFilename);
		} catch (IOException e) {
			new ErrorDialog(SubjectsFrame.getMainWindow(), e, "Update failed - Could not copy updater files.", false);
			return;
		}
		if (updater == null)
			return;
		
		// lock the file
		fl = null;
		// raf is deliberately left open on success, because closing it would release the lock.
		@SuppressWarnings("resource") RandomAccessFile raf = null;
		try {
			File file = new File(downloadedInstallExe);
			raf = new RandomAccessFile(file, "rw");
			// The channel and lock live in static fields so the lock stays held until this process
			// exits, unless the updater cannot be started.
			fc = raf.getChannel();
			// tryLock() returns null when another program holds the lock. Throwing here routes
			// that case through the same dialog-and-close path as I/O errors.
			fl = fc.tryLock();
			
			if(fl == null)
				throw new UpdateLockException();
		} catch(Exception ex) {
			new ErrorDialog(ex, "Could not lock install for update.");
			IOUtils.closeQuietly(raf);
			return;
		}
		
		String[] args = new String[] { updater, downloadedInstallExe };
		// cmdLine is only used for the log and the error message; exec() receives the args array.
		String cmdLine = FileUtility.join(args, "' '");	
		try {
			logger.debug("Running '"+cmdLine+"'");
			Runtime.getRuntime().exec( args );

			logger.debug("Exiting the UI...");

			// Exiting ends this process and with it the lock on the installer, leaving the file to
			// the updater.
			System.exit(0);
		} catch(IOException e) {
			// Closing the file releases the lock, since the updater never started.
			IOUtils.closeQuietly(raf);
			new ErrorDialog(e, "Update Failed.\nError on exec() method - "+cmdLine);
			return;
		}
		
		File thisFile = new File(updater);
		if (thisFile.exists())
			new File(updater).delete();
		
		new ErrorDialog("T.O.V.A. updater could not be run.");
	}

}
