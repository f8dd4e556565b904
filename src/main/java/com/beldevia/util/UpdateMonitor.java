/*
 * Tracks whether a software update is available and drives its download, verification and display
 * through the StatusCondition values of a StatusMonitor. lookForInternet reads the server's
 * "current" file, whose body is the installer's URL, and from its file name sets the source URL,
 * the temp file paths and the available version. lookForUpdate and download then work on
 * background threads: they compare versions, fetch readme, license, signature and installer into
 * the temp directory, call the platform subclass's verify, and queue viewer pages. Progress bar
 * and label changes are posted to the Swing thread with invokeLater, and a volatile flag lets
 * another thread stop a running download.
 */
package com.beldevia.util;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.FileViewerFrame;
import com.beldevia.ui.UI;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public abstract class UpdateMonitor extends StatusMonitor {
	private static final Logger logger = Logger
			.getLogger(UpdateMonitor.class);
	/**
	 * Each condition carries the severity shown for it; DOWNLOADING is also compared by identity
	 * to detect a running download.
	 */
	public static final StatusCondition DOWNLOADING = new StatusCondition(
			StatusListener.Status.ALL_GOOD);
	public static final StatusCondition DOWNLOAD_AVAILABLE	= new StatusCondition(
			StatusListener.Status.WARNING);
	public static final StatusCondition DOWNLOAD_FAILED	= new StatusCondition(
			StatusListener.Status.ERROR);
	public static final StatusCondition VERIFYING = new StatusCondition(
			StatusListener.Status.ALL_GOOD);
	public static final StatusCondition READY_TO_INSTALL = new StatusCondition(
			StatusListener.Status.WARNING);
	public static final StatusCondition UP_TO_DATE = new StatusCondition(
			StatusListener.Status.ALL_GOOD);
	public static final StatusCondition NO_CONNECTION = new StatusCondition(
			StatusListener.Status.OUT_OF_ORDER);
	public static final StatusCondition CHECK_FOR_UPDATES = new StatusCondition(
			StatusListener.Status.DISABLED);

	/**
	 * Used when the update is verified but an attached device still holds session data.
	 */
	public static final StatusCondition SESSION_DATA = new StatusCondition(
			StatusListener.Status.OUT_OF_ORDER);

	private final JProgressBar progress = new JProgressBar();
	private final JLabel progressLabel = new JLabel();

	private URL SourceURL;
	private String queryString;
	// Name of the file that the update server's "current" file pointed to. All
	// the other file names are derived from this
	private String webVersionFile;
	private File readMeFile = null;
	private File licenseFile = null;
	/**
	 * Downloaded installer file.
	 */
	protected File setupFile;
	private File sigFile;
	private static String tempdir = Platform.getTempPath();
	/**
	 * Lower-cased platform name used as a path segment in getUpdateURL, for example WINDOWS
	 * becomes "windows".
	 */
	private static String platform = Platform.get().name().toLowerCase(
			Locale.ENGLISH);
	/**
	 * volatile because cancelDownload sets it from one thread while the download thread reads it
	 * between chunks.
	 */
	private volatile boolean cancelDownload = false;
	@SuppressWarnings("serial")
	class CanceledDownloadException extends Exception {
		public CanceledDownloadException(String msg) {
			super(msg);
		}
	}

	/**
	 * This means that option in Admin Prefs was selected.
	 */
	private static boolean isCheckAllowed = false;
	/**
	 * Extensions tried for the downloaded readme and license text files.
	 */
	private static String[] exts = { ".txt", ".rtf", ".html" };
	/**
	 * Static declaration of Operating System specific concrete class.
	 */
	protected static UpdateMonitor updater = null;
	/**
	 * Must return true only when setupFile's signature checks out; verifyDownload calls it after
	 * confirming the file exists.
	 */
	protected abstract boolean verify();
	public abstract void installUpdate();

	/**
	 * Built once and cached in a static field; platforms other than Windows and Mac leave it null,
	 * and a null result is retried on the next call. A constructor IOException shows a dialog and
	 * also returns null.
	 */
	public static UpdateMonitor getUpdater(){
		if (updater == null) {
			try {
				switch (Platform.get()) {
				case WINDOWS:
					updater = new UpdateWindows();
					break;
				case MAC:
					updater = new UpdateMac();
					break;
				default:
					updater = null;
				}
			} catch (IOException e) {
				new ErrorDialog(e, "Unable to get update panel");
			}
		}
		return updater;
	}

	/**
	 * Reads the automatic update setting from the admin prefs and, if checking
	 * is allowed, contacts the update server.
	 */
	public UpdateMonitor() {
		progress.setIndeterminate(false);
		// The admin setting is copied into a static flag shared by all instances, and the server
		// is contacted at once only when checking is allowed.
		isCheckAllowed = AdminPrefs.getPrefs().getAutomaticUpdate().isCheck();
		if (isCheckAllowed)
			lookForInternet();
	}

	/**
	 * @return string in the form <major#>.<minor#>.<minor#>-branchextension
	 */
	public static String getInstalledVersion() {
		// Reads the first line of the "tova-version" classpath resource, falling back to a fixed
		// string on any failure; the branch suffix is appended in both cases.
		String version;
		try {
			URL url = ClassLoader.getSystemResource("tova-version");
			BufferedReader reader = new BufferedReader(new InputStreamReader(url
					.openStream(), "US-ASCII"));
			try {
				version = reader.readLine();
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			// use current version on error.
			logger.warn("Failed to read tova-version", e);
			version = "8.1-unreleased";
		}
		return version + AdminPrefs.getPrefs().getUpdateBranch().getVersionSuffix();
	}

	public boolean lookForInternet() {
		// Linux always reports no connection, so no update path runs there.
		if (Platform.isLinux()) return false;
		// assemble url querystring with update arguments
		queryString = "?version=" + getInstalledVersion() + "&sn="
					+ Prefs.getPrefs().getLastSerialNumber();
		String aURLText = getUpdateURL() + queryString;
		logger.info("Reading url - '" + aURLText + "'");
		try {
			// read the update server's "current" txt file, which tells us
			// which installer & signature files to get.
			String base = FileUtility.readString(new URL(aURLText).openStream(),
					"US-ASCII").trim();
			try {
				SourceURL = new URL(base);
				// The file name is whatever follows the last slash or backslash, for example
				// "a/b/setup_8.2.dmg" gives "setup_8.2.dmg".
				webVersionFile = base.substring(Math.max(base.lastIndexOf('/'),
						base.lastIndexOf('\\')) + 1);
			} catch (MalformedURLException e) {
				logger.warn("Can't get update URL from files.vendor.example: got "
						+ base);
				return false;
			}
		} catch (IOException e) {
			return false;
		}

		logger.info("tempdir = '" + tempdir + "'");
		// Both files go in the temp directory with matching names, which the signature check
		// relies on.
		setupFile = new File(tempdir, webVersionFile);
		sigFile = new File(tempdir, webVersionFile + ".sig");

		return true;
	}

	public String getAvailableVersion() {
		if (webVersionFile == null) return null;
		// The last extension is stripped and the name split on underscores, with the second field
		// taken as the version: "setup_8.2.dmg" becomes "setup_8.2", then ["setup", "8.2"], giving
		// "8.2" plus the branch suffix.
		String[] parts = webVersionFile.substring(0, webVersionFile.lastIndexOf('.'))
		.split("_");
		return parts[1] + AdminPrefs.getPrefs().getUpdateBranch().getVersionSuffix();
	}

	/**
	 * Download the file given by dest, updating the progress bar and label.
	 * @param dest
	 *            Destination file.
	 * @throws IOException
	 * @throws CanceledDownloadException 
	 */
	private void downloadFile(final File dest) throws IOException,
			CanceledDownloadException {
		// An existing file is reused as is, which is why a failed verification deletes both
		// downloads so the next attempt fetches them again.
		if (dest.exists()) {
			logger.info("'" + dest.getName() + "' exists already.");
			return;
		}
		// The file name replaces the last path segment of the installer URL, and the same version
		// and serial query is sent again.
		URL url = new URL(SourceURL, dest.getName() + queryString);
		logger.debug("Downloading '" + dest + "'...");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressLabel.setHorizontalAlignment(SwingConstants.CENTER);
				progressLabel.setText("<html><div style='text-align: center;'>Downloading '"
						+ dest.getName() + "'...");
			}
		});
		URLConnection connection = url.openConnection();
		InputStream stream = connection.getInputStream();
		// getContentLength returns -1 when the server sends no length.
		final int length = connection.getContentLength();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progress.setMaximum(length);
			}
		});
		FileOutputStream out;
		try {
			// The output file is opened after the connection; if opening fails, the input stream
			// is closed before the error is rethrown.
			out = new FileOutputStream(dest);
		} catch (IOException e) {
			stream.close();
			throw e;
		}
		try {
			byte data[] = new byte[8192];
			int i = 0, nRead = 0;
			while ((i = stream.read(data)) > 0) {
				// Cancellation is checked after each read and before writing, so at most one more
				// chunk is read after cancelDownload.
				if (cancelDownload) break;
				out.write(data, 0, i);
				nRead += i;
				final int value = nRead;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progress.setValue(value);
					}
				});
			}
		} catch (IOException e) {
			// A failed transfer deletes the partial file so the exists() shortcut above does not
			// reuse it.
			IOUtils.closeQuietly(out);
			dest.delete();
			throw e;
		} finally {
			stream.close();
			out.close();
		}
		if (cancelDownload) {
			// The flag is reset so the next download starts clean, and the partial file is removed
			// before the caller sees the cancellation.
			cancelDownload = false;
			dest.delete();
			throw new CanceledDownloadException("Canceled download of " + dest.getName() + ".");
		}
		logger.debug("'" + dest.getAbsolutePath() + "' downloaded.");
	}

	/**
	 * Runs on a "check-version" thread: no server reply gives NO_CONNECTION, a version that is not
	 * newer gives UP_TO_DATE, and startup mode only announces DOWNLOAD_AVAILABLE.
	 */
	public void lookForUpdate() {
		// check the web version vs the current version, and set status
		// accordingly.
		new Thread("check-version") {
			@Override
			public void run() {
				if (!lookForInternet()) {
					switchStatus(NO_CONNECTION);
					return;
				}

				String installedVersion = getInstalledVersion();
				logger.warn("Installed T.O.V.A. version: " + installedVersion);
				String availableVersion = getAvailableVersion();
				if (availableVersion == null) {
					switchStatus(NO_CONNECTION);
					return;
				}
				logger.info("DownloadUpdate returned Web version file '"
					+ webVersionFile + "'");
				logger.info("Web version - '" + availableVersion + "'");
				logger.info("Installed version - '" + installedVersion + "'");
				if (!newerThan(availableVersion,installedVersion)){
					switchStatus(UP_TO_DATE);
					return;
				}
				// need to download the update files & verify
				if (UI.isStartupMode()) {
					switchStatus(DOWNLOAD_AVAILABLE);
					return;
				}
				// True here means the files from an earlier download are already present and pass
				// the check, so nothing is fetched again.
				if (verifyDownload()) {
					// an attached device holding session data blocks the install
					if (SessionStatusMonitor.getDevice().getDeviceState() == SessionStatusMonitor.ATTACHED)
						switch (SessionStatusMonitor.getDevice().getStatus().session) {
						case SESSIONDATA:
						case CREDITED:
							switchStatus(SESSION_DATA);
							break;
						default:
							switchStatus(READY_TO_INSTALL);
							break;
						}
					else
						switchStatus(READY_TO_INSTALL);

					return;
				} else if (AdminPrefs.getPrefs().getAutomaticUpdate().isDownload())
					download();
				else
					switchStatus(DOWNLOAD_AVAILABLE);
			};
		}.start();
	}


	/**
	 * Built from the chosen branch name and the platform, both lower-cased, ending in "/current".
	 */
	public static String getUpdateURL() {
		return "https://files.vendor.example/installers/" 
		+ AdminPrefs.getPrefs().getUpdateBranch().name().toLowerCase(
				Locale.ENGLISH) + "/" + platform
				+ "/current";
	}

	public static String getUpdateFileName() throws IOException {
		String aURLText = getUpdateURL();
		logger.info("Reading url - '" + aURLText + "'");
		String base = FileUtility.readString(new URL(aURLText).openStream(),
					"US-ASCII").trim();
		// Reads the "current" file again and appends its last path segment to the temp path by
		// plain string joining.
		return Platform.getTempPath()+base.substring(base.lastIndexOf('/') + 1);
	}

	/**
	 * Get update files and check signatures
	 */
	public void download() {
		// A second call while a download runs is ignored; the flag is cleared first so an earlier
		// cancel does not stop this download.
		if (currentStatus == DOWNLOADING) return;
		cancelDownload = false;
		switchStatus(DOWNLOADING);
		new Thread("download-update") {
			public void run() {
				try {
					// ok, get all the downloadable's
					downloadTextFile(tempdir, webVersionFile + "-readme");
					downloadTextFile(tempdir, webVersionFile + "-license");
					//signature
					downloadFile(sigFile);
					//the binary
					downloadFile(setupFile);
				} catch (CanceledDownloadException e) {
					switchStatus(DOWNLOAD_AVAILABLE);
					return;
				} catch (IOException e) {
					switchStatus(DOWNLOAD_FAILED);
					new ErrorDialog(e, "Failed to download update files.");
					return;
				}
				// Status ends in READY_TO_INSTALL only if the signature and text files check out.
				if (verifyDownload())
					switchStatus(READY_TO_INSTALL);
				else
					switchStatus(DOWNLOAD_FAILED);
			}
		}.start();
	}

	public JProgressBar getProgress() {
		return progress;
	}

	public JLabel getProgressLabel() {
		return progressLabel;
	}

	/**
	 * Takes effect at the next chunk read in downloadFile.
	 */
	public void cancelDownload() {
		cancelDownload = true;
	}


	/**
	 * Opens the downloaded installer, or the download page in the browser if
	 * the installer is missing or failed verification, then exits.
	 * @param sigFailed
	 */
	public static void manualUpdate(boolean sigFailed) {
		// Opens the browser at the "current" URL with ".cgi" appended when the signature failed or
		// the installer is missing, otherwise opens the installer; the UI exits on both paths,
		// while an exception shows a dialog and leaves it running.
		try {
			String fileString = getUpdateFileName();
			File updateFile = fileString == null? null : new File(fileString);
			if (sigFailed || updateFile == null || !updateFile.exists()) {
				String url = getUpdateURL()+".cgi";
				logger.debug("Opening browser to '"+url+"'");
				Desktop.getDesktop().browse(URI.create(url));
			} else {
				logger.debug("Running '"+updateFile+"'");
				Desktop.getDesktop().open(updateFile);
				logger.debug("Exiting the UI...");
			}
			System.exit(0); //close the UI
		} catch(Exception e) {
		    new ErrorDialog(e, "Manual update failed.");
		}
	}

	/**
	 * Steps in order: require the installer, run the subclass's signature check, locate the readme
	 * and license, then queue viewer pages. Any failure returns false.
	 */
	private boolean verifyDownload()  {
		if (Platform.isLinux()) return false;
		if (setupFile == null || !setupFile.exists()) return false;
		if (!verify()) {
			if (sigFile != null) sigFile.delete();
			if (setupFile != null) setupFile.delete();
			return false;
		}

		// find the readme and license text file downloads
		try {
			// Throws, and so returns false, when no readme or license exists under any of the
			// tried extensions.
			readMeFile = verifyTextFileDownloads(tempdir, webVersionFile	+ "-readme");
			licenseFile = verifyTextFileDownloads(tempdir, webVersionFile	+ "-license");
			setChanged();
			notifyObservers(currentStatus);
		} catch (FileNotFoundException e) {
			return false;
		}
		// show text files in browser
		FileViewerFrame.clearPages();
		// if updating with the same license text then don't force the user to
		// look twice
		String downloadedLicense, previousLicense;
		try {
			downloadedLicense = FileUtility.readTextFile(licenseFile.getAbsolutePath());
			previousLicense = FileUtility.readTextFile(new File(Platform.getDocsPath(),
							"License.txt").getAbsolutePath());
		} catch (IOException e) {
			new ErrorDialog(e, "License file could not be read.");
			return false;
		}
		// The license page is added only when its text differs from the installed License.txt, and
		// the first page's button says "Next" or "Install" to match.
		boolean isNewLicense = !downloadedLicense.equals(previousLicense);
		FileViewerFrame.addPage(
						readMeFile,
						"Updating the T.O.V.A.",
						"<html><body>A newer version of the T.O.V.A., "
							+ getAvailableVersion()
							+ ", has been downloaded. "
							+ "This is a description of what's included (features, fixes) in this update to the T.O.V.A. Click '"
							+ (isNewLicense ? "Next" : "Install")
							+ "' to install this update.</body></html>",
							false);
		// On Windows the license page also requires ServiceMonitor to report working.
		if (isNewLicense && (!Platform.isWindows() || ServiceMonitor.isWorking())) {
			FileViewerFrame
				.addPage(licenseFile,
						"Exit and install this update?",
						"<html><body>In order to install this version, you must review and accept the following license agreement. "
							+ "Would you like to exit the T.O.V.A. and install the new version?<br><br>"
							+ "<b>Warning:</b> You should save your work, disconnect the T.O.V.A. hardware, and close all other applications before proceeding.</body></html>",true);
		}
		if (readMeFile != null)	return true;
		else return false;
	}

	/* Version comparison algorithm, returns true if v1 > v2 */
	private static boolean newerThan(String v1, String v2){
		// Equal strings, ignoring case, are never newer; otherwise Version.compareTo decides.
		if (v1.equalsIgnoreCase(v2)) return false;
		Version version1 = new Version(v1),
                version2 = new Version(v2);
		if (version1.compareTo(version2) > 0) return true;

		return false;
	};
	
	private File downloadTextFile(String directory, String baseName)
			throws CanceledDownloadException {
		// Tries .txt, then .rtf, then .html, and keeps the first that downloads; an IOException
		// just moves to the next extension, while cancellation propagates.
		for (String ext : UpdateMonitor.exts) {
			File dest = new File(directory, baseName + ext);
			try {
				downloadFile(dest);
				return dest; // success
			} catch (IOException e) {
			}
		}
		logger.info("Couldn't find " + baseName + " on server!");
		return null; // failed to find file
	}

	private File verifyTextFileDownloads(String directory, String baseName)
			throws FileNotFoundException {
		// Looks for the same extensions in the same order and returns the first existing file.
		for (String ext : UpdateMonitor.exts) {
			File dest = new File(directory, baseName + ext);
			if (dest.exists())
				return dest; // success
		}
		throw new FileNotFoundException("Couldn't find " + baseName + " on system!");
	}

	/*
	 * Needs to be idempotent.
	 */
	public void updateStatus() {
		// Returns only while a download is running and not canceled; a canceled download lets the
		// status be recomputed.
		if (currentStatus == DOWNLOADING && !cancelDownload) {//if it's not downloading or it is downloading and has been canceled. 
			return;
		} 
		if (isCheckAllowed){
			// lookForUpdate contacts the server again on its own thread, so this check only
			// decides between that and NO_CONNECTION.
			if (lookForInternet()) {
				//contacted update server successfully
				lookForUpdate();
			} else {
				switchStatus(NO_CONNECTION);
			}
		} else {
			switchStatus(CHECK_FOR_UPDATES);
		}
	}
	public static StatusCondition getUpdaterState() {
		// Reads the cached instance, so getUpdater must already have created one.
		return updater.currentStatus;
	}
	
	public File getReadMeFile(){
		return readMeFile;
	}

	public File getLicenseFile(){
		return licenseFile;
	}

	public void allowCheckForUpdate() {
		// Only sets the shared flag; the check itself happens at the next updateStatus.
		isCheckAllowed = true;
	}
}
