/*
 * Checks a download server for a newer installer and fetches it with its notes into the temp
 * directory. check() builds the Windows or Mac subclass, whose constructor reads the server's
 * "current" pointer to learn the installer URL and file name, and returns it only when its version
 * is newer than the installed one. download() then fetches readme, license, signature and
 * installer in that order while a static flag blocks a second check, and hands the result to the
 * update wizard or an install button on the Swing thread.
 */
package com.beldevia.util;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.ui.FileViewerFrame;
import com.beldevia.ui.HelpFrame;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public abstract class DownloadUpdate {

	private static final Logger logger = Logger.getLogger(DownloadUpdate.class);	
	protected final Component ParentFrame;
	protected File setupFile;
	
	private final URL SourceURL;
	/**
	 * Field initialisers run before the constructor body, so this is already built when the
	 * constructor appends it to the pointer URL.
	 */
	private final String queryString =  
		"?version=" + getCurrentVersion() + 
		"&sn=" + Prefs.getPrefs().getLastSerialNumber();;
	private final String webVersionFile;
	
	private static boolean isDownloading = false;
	private static String[] exts = {".txt", ".rtf", ".html"};
	
	/**
	 * The server answers the pointer URL with one line holding the full installer URL; the
	 * versions and file names used later all derive from that line.
	 */
	protected DownloadUpdate(String platform, Component aFrame) throws IOException {
		String aURLText = "https://files.vendor.example/installers/" + AdminPrefs.getPrefs().getUpdateBranch().name().toLowerCase() + "/" + platform + "/current" + queryString;		
		logger.info("Reading url - '" + aURLText + "'");
		String base = FileUtility.readString(new URL(aURLText).openStream(), "US-ASCII").trim();
		SourceURL = new URL(base);	
		ParentFrame = aFrame;
		webVersionFile = fileNameOf(base);
	}
	
	/**
	 * Takes the text after the last '/' and rejects names that are empty, dot entries, contain a
	 * backslash, or that File would reduce to a different name, so the name stays a single path
	 * component inside the download directory.
	 */
	private static String fileNameOf(String base) throws IOException {
		String name = base.substring(base.lastIndexOf('/') + 1);
		if (name.isEmpty() || name.equals(".") || name.equals("..")
				|| name.indexOf('\\') >= 0 || !name.equals(new File(name).getName())) {
			throw new IOException("Invalid update file name '" + name + "'");
		}
		return name;
	}
	
	/**
	 * Returns null when a download is running, the platform is neither Windows nor Mac, or the
	 * server version is not newer.
	 */
	public static DownloadUpdate check(Component parent) throws IOException {
		
		if (isDownloading) {
			JOptionPane.showMessageDialog(parent, "The latest T.O.V.A. update is still downloading.", "Update downloading", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		
		DownloadUpdate du = null;
		
		String InstalledVersion = getCurrentVersion();
		
        logger.warn("Installed T.O.V.A. version: " + InstalledVersion);

		switch (Platform.get()) {
		case WINDOWS: 
			du = new UpdateWindows(parent);
			break;
		case MAC: 
			du = new UpdateMac(parent);
			break;
		default: return null;
		}

		logger.info("DownloadUpdate returned Web version file '" + du.webVersionFile + "'");
		logger.info("Web version - '" + du.getAvailableVersion() + "'");

		if (du.newerThan(InstalledVersion)) return du;
		
		// Only a HelpFrame parent gets the up-to-date message; other callers get a silent null.
		if (parent instanceof HelpFrame) {
			JOptionPane.showMessageDialog(parent, 
					"Your T.O.V.A. is up-to-date. No update is required.", 
					"Version Confirmed", JOptionPane.INFORMATION_MESSAGE);
		}
		return null;
	}
	
	/**
	 * Any failure, including a missing resource where u is null, falls back to the fixed string;
	 * the branch suffix is appended in both cases so it compares like the server version.
	 */
	public static String getCurrentVersion() {
		String version;
        try {
            URL u = ClassLoader.getSystemResource("tova-version");
            BufferedReader r = new BufferedReader(new InputStreamReader(u.openStream(), "US-ASCII"));
            try {
                version = r.readLine();
            } finally {
                r.close();
            }
        } catch (Exception e) {
            logger.warn("Failed to read tova-version", e);
            version = "8.0-unreleased";
        }
        version += AdminPrefs.getPrefs().getUpdateBranch().getVersionSuffix();
        return version;
	}
	
	private boolean newerThan(String version) {
		return newerThan(getAvailableVersion(), version);
	}
	
	/**
	 * Equal strings, ignoring case, return false before Version parsing; otherwise v1 must compare
	 * strictly greater.
	 */
	private static boolean newerThan(String v1, String v2) {
		if (v1.equalsIgnoreCase(v2)) return false;
		Version version1 = new Version(v1);
		Version version2 = new Version(v2);
		if (version1.compareTo(version2) > 0) return true;
		return false;
	}

	/**
	 * For "setup_8.1.2.exe" the text before the last '.' is "setup_8.1.2", and element 1 of the
	 * '_' split is "8.1.2", to which the branch suffix is added.
	 */
	public String getAvailableVersion() {
		// The version is the part after the first '_' of the installer file name, without its extension
		return webVersionFile.substring(0, webVersionFile.lastIndexOf('.')).split("_")[1] 
		       + AdminPrefs.getPrefs().getUpdateBranch().getVersionSuffix();
	}
	
	/**
	 * An existing file counts as complete and is not fetched again, which is why failures below
	 * delete the partial file.
	 */
	private void downloadFile(File dest) throws IOException {
		
		if (dest.exists()) {
			logger.info("'" + dest.getName() + "' exists already.");
			return;
		}
		
		// Resolves the name against the source URL, replacing its last path segment, and resends
		// the version and serial number query.
		URL u = new URL(SourceURL, dest.getName() + queryString);

		logger.debug("Downloading '" + dest + "'...");
		
		URLConnection c = u.openConnection();
		ProgressMonitorInputStream pm = new ProgressMonitorInputStream(null, "Downloading '" + dest.getName() + "'", c.getInputStream());
		
		// getContentLength is -1 when the server sends no length.
		pm.getProgressMonitor().setMaximum(c.getContentLength());
		FileOutputStream out;
		try {
			out = new FileOutputStream(dest);
		} catch (IOException e) {
			pm.close();
			throw e;
		}
		byte[] data = new byte[8 * 1024];
		int n = 0;

		try {
		while ((n = pm.read(data)) > 0) {
			out.write(data, 0, n);
		}
		}
		catch (InterruptedIOException e) {
			pm.close();
			out.close();
			dest.delete();		
			throw new InterruptedIOException();
		}
		catch (IOException e) {
			pm.close();
			out.close();
			dest.delete();
			throw e;
		}

		pm.close();
		out.close();
		logger.debug("'" + dest.getAbsolutePath() + "' downloaded.");
	}
	
	/**
	 * Tries .txt, then .rtf, then .html; the first extension that downloads wins, any other I/O
	 * error moves on to the next, and null means none was found.
	 */
	private File downloadTextFile(String directory, String baseName) throws InterruptedIOException {
		for (String ext : exts) {
			File dest = new File(directory, baseName + ext);
			try {
				downloadFile(dest);
				return dest;
			}
			catch (InterruptedIOException e) {
				throw e;
			}
			catch (IOException e) {
				// try the next extension
			}
		}
		logger.info("Couldn't find " + baseName + " on server!");
		return null;		
	}
	
	/**
	 * A null installButton means the wizard opens once downloads finish; otherwise the wizard
	 * pages are cleared and the button is shown.
	 */
	public void download(final JButton installButton) throws IOException {
		
		String tempdir = Platform.getTempPath();
		
		logger.info("tempdir = '" + tempdir + "'");
		
		try {
			isDownloading = true;
			
			File file = downloadTextFile(tempdir, webVersionFile + "-readme"); 
			File licenseFile = downloadTextFile(tempdir, webVersionFile + "-license"); 
			
			String downloadedLicense = FileUtility.readTextFile(licenseFile.getAbsolutePath());
			String previousLicense = FileUtility.readTextFile(new File(Platform.getDocsPath(), "License.txt").getAbsolutePath());
			// The license page is added, and the first page offers "Next" instead of "Install",
			// only when the downloaded license text differs from the installed License.txt.
			boolean isNewLicense = !downloadedLicense.equals(previousLicense); 
			
			FileViewerFrame.addPage(file, "Updating the T.O.V.A.", 
					"<html><body>A newer version of the T.O.V.A., " + getAvailableVersion() + ", has been downloaded. " +
					"This is a description of what's included (features, fixes) in this update to the T.O.V.A. " + 
					"Click '" + (isNewLicense ? "Next" : "Install") + "' to install this update.</body></html>", false);

			if (isNewLicense) {
				FileViewerFrame.addPage(licenseFile, "Exit and install this update?", 
						"<html><body>In order to install this version, you must review and accept the following license agreement. " +
						"Would you like to exit the T.O.V.A. and install the new version?" + 
						"<br><br><b>Warning:</b> You should save your work, disconnect the T.O.V.A. hardware, " +
						"and close all other applications before proceeding.</body></html>"
						, true);
			}
			
			downloadFile(new File(tempdir, webVersionFile + ".sig"));
			// setupFile is assigned before its download, so a cancelled download still leaves it
			// set.
			setupFile = new File(tempdir, webVersionFile);
			downloadFile(setupFile);
		}
		catch (InterruptedIOException e) {
			// A cancel with no button ends here without any UI; with a button, control falls
			// through and the button is still revealed.
			if (installButton == null) return;
		}
		finally {
			// Cleared on success, cancellation or error, so a later check() is not blocked.
			isDownloading = false;
		}
		
	    // Swing components must be touched on the event dispatch thread, so the follow-up UI is
	    // queued there.
	    SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (installButton == null) {
					FileViewerFrame.showUpdateWizard(DownloadUpdate.this);
				}
				else {
					FileViewerFrame.clearPages();
					installButton.setVisible(true);
				}
			}
		});
	}
	
	/**
	 * Reads the Windows pointer without the query string and joins the validated file name to the
	 * temp path by plain concatenation.
	 */
	public static String getUpdateFileName() throws IOException {
		String aURLText = "https://files.vendor.example/installers/" + AdminPrefs.getPrefs().getUpdateBranch().name().toLowerCase() + "/windows/current";		
		logger.info("Reading url - '" + aURLText + "'");
		String base = FileUtility.readString(new URL(aURLText).openStream(), "US-ASCII").trim();
		base = fileNameOf(base);
		
		return Platform.getTempPath() + base;
	}
	
	public abstract void update();
	
	/**
	 * Runs a check and download from the command line with no parent window.
	 */
	public static void main(String[] args) throws IOException {
		DownloadUpdate du = check(null);
		if (du != null) {
		    du.download(null);
		}
		else {
			System.out.println("Already up to date.");
		}
	}
}
