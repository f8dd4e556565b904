/*
 * Checks a server for a newer installer, downloads it with its signature and text files into the
 * temp directory, verifies it, and reports each outcome as a StatusCondition through
 * switchCondition. updateStatus decides whether checking is allowed, then lookForUpdate starts a
 * background thread that resolves the installer URL through lookForInternet, compares versions and
 * either reports readiness, offers a download or calls download. download runs on its own thread,
 * fetching the readme, license, signature and setup files, then calls verifyDownload, which uses
 * the platform subclass's verify and queues viewer pages. lookForInternet must succeed before the
 * version, the file paths and the downloads are usable, since it fills webVersionFile, SourceURL,
 * setupFile and sigFile.
 */
package com.beldevia.util;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.FileViewerFrame;
import com.beldevia.ui.NewUpdate;
import com.beldevia.ui.UI;
import com.beldevia.usbd.USBDStatus;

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

import org.apache.log4j.Logger;

/**
 * Subclasses supply the platform-specific signature check and installer launch; this base class
 * holds the download state, the shared flags and the lazily created singleton.
 */
public abstract class UpdateMonitor extends StatusMonitor {
    private final static Logger logger = Logger.getLogger(UpdateMonitor.class);

    /**
     * Each condition pairs an update state with a status severity; DOWNLOADING is also compared by
     * identity in download and updateStatus to detect a download in progress.
     */
    public final static StatusCondition DOWNLOADING = new StatusCondition(StatusListener.Status.ALL_GOOD);
    public final static StatusCondition DOWNLOAD_AVAILABLE = new StatusCondition(StatusListener.Status.WARNING);
    public final static StatusCondition DOWNLOAD_FAILED = new StatusCondition(StatusListener.Status.ERROR);
    public final static StatusCondition INSTALL_FAILED = new StatusCondition(StatusListener.Status.ERROR);
    public final static StatusCondition VERIFYING = new StatusCondition(StatusListener.Status.ALL_GOOD);
    public final static StatusCondition READY_TO_INSTALL = new StatusCondition(StatusListener.Status.WARNING);
    public final static StatusCondition UP_TO_DATE = new StatusCondition(StatusListener.Status.ALL_GOOD);
    public final static StatusCondition NO_CONNECTION = new StatusCondition(StatusListener.Status.OUT_OF_ORDER);
    public final static StatusCondition CHECK_FOR_UPDATES = new StatusCondition(StatusListener.Status.DISABLED);
    public final static StatusCondition SESSION_DATA = new StatusCondition(StatusListener.Status.OUT_OF_ORDER);

    /**
     * The maximum is set to the response's content length in downloadFile and the value to the
     * bytes written so far, so the bar counts bytes.
     */
    private final JProgressBar progress = new JProgressBar();
    private final JLabel progressLabel = new JLabel(); 
    /**
     * Base for resolving every download in downloadFile, so each file is fetched from the same
     * server directory as the installer.
     */
    private URL SourceURL;
    /**
     * Last path segment of the installer URL; the available version, the local file names and the
     * readme and license base names are all derived from it.
     */
    private String webVersionFile;
    private File readMeFile = null;
    private File licenseFile = null;
    protected File setupFile;
    private File sigFile;
    private static String tempdir = Platform.getTempPath();
    private static String platform = Platform.get().name().toLowerCase(Locale.ENGLISH); 
    /**
     * Set from another thread by cancelDownload(), checked after each chunk in downloadFile and
     * cleared there once the cancel has been acted on.
     */
    private boolean cancelDownload = false;
    
    /**
     * Created once by getUpdater; getUpdaterState reads it directly.
     */
    protected static UpdateMonitor updater = null;
    /**
     * These two flags only ever go from false to true: updateStatus reads the admin preferences
     * only while a flag is still false, and allowCheckForUpdate sets both.
     */
    private static boolean isCheckAllowed = false;
    private static boolean isReported = false;

    /**
     * Extensions tried in this order both when downloading and when locating the readme and
     * license files.
     */
    private static String exts[] = {".txt", ".rtf", ".html"};

	protected abstract boolean verify();

	public abstract boolean installUpdate(ProgressDialog dialog);

    /**
     * On a platform other than Windows or Mac the field stays null, so every call tries again and
     * returns null; an IOException from a constructor shows an error dialog and also leaves null.
     */
    public static UpdateMonitor getUpdater() {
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

    public UpdateMonitor() {
        progress.setIndeterminate(false);
    }

    /**
     * Returns the first line of the "tova-version" classpath resource; any exception, including a
     * null URL when the resource is missing, falls back to the fixed "8.2-unreleased" string.
     */
    public static String getInstalledVersion() {
        String version;
        try {
            URL url = ClassLoader.getSystemResource("tova-version");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                url.openStream(), "US-ASCII"));
            try {
                version = reader.readLine();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            logger.warn("Failed to read tova-version", e);
            version = "8.2-unreleased";
        }
        return version;
    }

    /**
     * Returns false on Linux or when the installer URL cannot be fetched or parsed; on success it
     * fills SourceURL, webVersionFile, setupFile and sigFile. Taking the larger index of '/' and
     * '\\' accepts either separator; with neither, -1 + 1 gives 0 and the whole string becomes the
     * file name.
     */
    private boolean lookForInternet() {
        if (Platform.isLinux()) {
            return false;
        }
        String base;
        try {
        	base = getInstallerURL();
        } catch (IOException e) {
            logger.warn("Failed getting installer URL.", e);
            return false;
        }
        try { 
            SourceURL = new URL(base);
            webVersionFile = base.substring(Math.max(base.lastIndexOf('/'),
                                                     base.lastIndexOf('\\')) + 1);
        } catch (MalformedURLException e) {
            logger.warn("Installer URL failed: got " + base, e);
            return false;
        } 
        logger.info("tempdir = '" + tempdir + "'");
        setupFile = new File(tempdir, webVersionFile);
        sigFile = new File(tempdir, webVersionFile + ".sig");

        return true;
    }

    /**
     * Strips the extension and returns the part after the first underscore, e.g. "app_9.1.2.exe"
     * becomes "app_9.1.2" and then "9.1.2"; null means lookForInternet has not filled
     * webVersionFile yet.
     */
    public String getAvailableVersion() {
        if (webVersionFile == null) {
            return null;
        }
        return webVersionFile.substring(0, webVersionFile.lastIndexOf('.'))
                                     .split("_")[1];
    }

    /**
     * Signals a user cancel separately from IOException so download can return to
     * DOWNLOAD_AVAILABLE instead of DOWNLOAD_FAILED.
     */
    @SuppressWarnings("serial")
    class CanceledDownloadException extends Exception {
        public CanceledDownloadException(String msg) { super(msg); } 
    }

    private void downloadFile(File dest) throws IOException, CanceledDownloadException {
        if (dest.exists()) {
            logger.info("'" + dest.getName() + "' exists already.");
            // An existing file counts as already downloaded, so a repeated download only fetches
            // the files that are still missing.
            return;  // only download file if it doesn't exist
        }

        // The name is resolved relative to SourceURL, replacing the installer's last path segment
        // while keeping its directory; the query string identifies this installation to the
        // server.
        URL u = new URL(SourceURL, dest.getName() + getQueryString());
        logger.debug("Downloading '" + dest + "'...");
        progressLabel.setHorizontalAlignment(JLabel.CENTER);
        progressLabel.setText("<html><div style='text-align: center;'>Downloading '" 
                + dest.getName() + "'...");
        URLConnection c = u.openConnection();
        InputStream is = c.getInputStream();
        progress.setMaximum(c.getContentLength());

       // If the destination cannot be opened, the input stream is closed before rethrowing so the
       // connection is not left open.
       FileOutputStream out;
        try {
            out = new FileOutputStream(dest);
        } catch (IOException e) {
            is.close();
            throw e;
        }
        try {
            byte[] data = new byte[8192];
            int    n    = 0;
            int    sum  = 0;
            // Cancellation is checked once per 8192-byte read, so a cancel takes effect after the
            // current chunk has been written.
            while((n = is.read(data)) > 0 && !cancelDownload) {
                out.write(data, 0, n);
                sum = sum + n;
                progress.setValue(sum);
            }
        } catch (IOException e) {
            // The stream is closed before the partial file is deleted so the delete can succeed
            // where open files cannot be removed; the finally block closes it again.
            try {
                out.close();
            } catch (IOException ignored) {
            }
            dest.delete();
            throw e;
        } finally {
            is.close();
            out.close();
        }
        // The partial file is deleted so the existence check above does not later treat it as
        // complete, and the flag is reset so the next download starts uncancelled.
        if (cancelDownload) {
            cancelDownload = false;
            dest.delete();
            throw new CanceledDownloadException("Canceled download of " + dest.getName() + ".");
        }
        logger.debug("'" + dest.getAbsolutePath() + "' downloaded.");
    }

    /**
     * Runs on its own thread. In order: no connection or no version gives NO_CONNECTION; reported
     * with no install problems and nothing newer gives UP_TO_DATE; unreported gives
     * CHECK_FOR_UPDATES; startup mode only announces; a verified download is checked against the
     * device; otherwise it downloads or offers a download.
     */
    public void lookForUpdate() {
        new Thread("check-version") {
            @Override
            public void run() {
                if (!lookForInternet()) {
                    switchCondition(NO_CONNECTION);
                    return;
                }

                String installedVersion = getInstalledVersion();
                String availableVersion = getAvailableVersion();

                if (availableVersion == null) {
                    switchCondition(NO_CONNECTION);
                    return;
                }
                logger.info("DownloadUpdate returned Web version file '"
                                + webVersionFile + "'");
                logger.info("Web version - '" + availableVersion + "'");

                // A "-interrupted" marker in the installed version or an error in the install log
                // counts as an install problem, and allowCheckForUpdate then forces isReported so
                // the flow below continues.
                boolean installProblems = installedVersion.contains("-interrupted")
                                       || NewUpdate.checkInstallLogForError() != null; 

                if (installProblems) {
                    allowCheckForUpdate();
                }

                if (isReported && !installProblems
                            && !newerThan(availableVersion, installedVersion)) {
                    switchCondition(UP_TO_DATE);
                    return;
                }
                if (!isReported) {
                    switchCondition(CHECK_FOR_UPDATES);
                    return;
                }
                // In startup mode the update is only announced; nothing is verified or downloaded.
                if (UI.isStartupMode()) {
                    switchCondition(DOWNLOAD_AVAILABLE);
                    return;
                }
                // A true result means the setup file passed verification and the viewer pages for
                // it have been queued.
                if (verifyDownload()) {  // file is downloaded
                    SessionStatusMonitor device = SessionStatusMonitor.getDevice();
                    if (device.getDeviceState() == SessionStatusMonitor.ATTACHED) {
                        USBDStatus us = device.getStatus();
                        if (us == null) {
                            // no device status available
                            if (installProblems) {
                                switchCondition(INSTALL_FAILED);
                            } else {
                                switchCondition(READY_TO_INSTALL);
                            }
                            return;
                        }                        
                        // An attached device with session data pending upload or credited blocks
                        // the install by reporting SESSION_DATA instead.
                        switch (us.session) {
                        case SESSIONDATA:
                        case CREDITED:
                            // don't let user update with session data
                            // pending upload!
                            switchCondition(SESSION_DATA);
                            break;
                        default:
                            if (installProblems) {
                                switchCondition(INSTALL_FAILED);
                            } else {
                                switchCondition(READY_TO_INSTALL);
                            }
                            break; 
                        }
                    } else {
                    	if (installProblems) {
                    		switchCondition(INSTALL_FAILED);
                    	} else {
                            switchCondition(READY_TO_INSTALL);
                    	}
                    }
                    return;
                } else {
                    // The admin's automatic-update setting decides between starting the download
                    // now and only offering it.
                    if (AdminPrefs.getPrefs().getAutomaticUpdate().isDownload()) {
                        download();
                    } else {
                        switchCondition(DOWNLOAD_AVAILABLE);
                    }
                }
            }
        }.start();
    }

    /**
     * Spaces in the OS description become underscores; the version, serial number and GUID are
     * appended as returned.
     */
    public static String getQueryString() {
        return "?version=" + getInstalledVersion()
                        + "&sn=" + Prefs.getPrefs().getLastSerialNumber()    
                        + "&os=" + Platform.getOSInfo().replace(" ", "_")
                        + "&guid=" + AdminPrefs.getPrefs().getSystemGuid();
    }

    /**
     * Used by manualUpdate to open the server's download page in a browser.
     */
    public static String getUpdateURL() {
        String url = "https://files.updates.example/installers/release/" 
                        + platform + "/current";
        return url + getQueryString();
    }

    /**
     * Fetches the installer URL from the network again and joins the temp path with its last '/'
     * segment; unlike lookForInternet, it does not split on backslashes.
     */
    public static String getUpdateFileName() throws IOException {
        String base;
        	base = getInstallerURL();
        return Platform.getTempPath() + base.substring(base.lastIndexOf('/') + 1);
    }

    /**
     * The trimmed body of the server's response is taken as the installer URL, so every call makes
     * a network request.
     */
    public static String getInstallerURL() throws IOException {
    	String url= "https://files.updates.example/installers/release/";
        url += platform + "/current" + getQueryString();
        logger.info("Reading url - '" + url + "'");
        return FileUtility.readString(new URL(url).openStream(), "US-ASCII").trim();
    }
    
    /**
     * Switching to DOWNLOADING before the thread starts makes a second call return at the guard
     * above until the condition changes.
     */
    public void download() {
        // only let one of these threads at a time
        if (currentCondition == DOWNLOADING) return;
        cancelDownload = false;
        switchCondition(DOWNLOADING);

        new Thread("download-update") {
            @Override
            public void run() {
                try {     
                    // A missing readme or license does not abort the download; a cancel while
                    // fetching them still does. The setup file is fetched last, after its
                    // signature.
                    downloadTextFile(tempdir, webVersionFile + "-readme");
                    downloadTextFile(tempdir, webVersionFile + "-license");
                    downloadFile(sigFile);
                    downloadFile(setupFile);
                } catch (CanceledDownloadException e) {
                    switchCondition(DOWNLOAD_AVAILABLE);
                    return;
                } catch (IOException e) {
                    switchCondition(DOWNLOAD_FAILED);
                    new ErrorDialog(e, "Failed to download update files.");
                    return;
                }

                // Only a file that passes verifyDownload becomes READY_TO_INSTALL; a verification
                // failure deletes the setup and signature files.
                if (verifyDownload()  // file gets verified
                    ) {
                    switchCondition(READY_TO_INSTALL);
                } else {  
                    switchCondition(DOWNLOAD_FAILED);
                }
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
     * updateStatus also treats a DOWNLOADING condition with this flag set as not busy, so a check
     * can run while the cancel is still pending.
     */
    public void cancelDownload() {
        cancelDownload = true;
    }
    
    /**
     * Opens the download page with "&follow=true" when the signature failed or no local installer
     * exists; otherwise it opens the downloaded installer. On Windows the JVM then exits so the
     * installer can run. Any exception shows a dialog and returns false.
     */
    public static boolean manualUpdate(boolean sigFailed) {
        try {
            String fileString = getUpdateFileName();
            File updateFile = fileString == null ? null : new File(fileString);
            if (sigFailed || updateFile == null || !updateFile.exists()) {
                String url = getUpdateURL() + "&follow=true";
                logger.debug("Opening browser to '" + url + "'");
                Desktop.getDesktop().browse(URI.create(url));
            } else { // use offline method
                logger.debug("Running '" + updateFile + "'");
                Desktop.getDesktop().open(updateFile);
            }
            if (Platform.isWindows()) {
            	logger.debug("Exiting the UI...");
            	System.exit(0);
            }
            return true;
        } catch (Exception e) {
            new ErrorDialog(e, "Manual update failed.");
            return false;
        }
    }

    /**
     * Returns false on Linux or when no setup file exists. If verify() fails, the setup and
     * signature files are deleted so the next download fetches them again. A missing readme or
     * license also gives false.
     */
    private boolean verifyDownload() {
        if (Platform.isLinux()) {
            return false;
        }

        if (setupFile != null && setupFile.exists()) {
            // discard the downloaded files if they fail verification
            if (!verify()) {
                if (sigFile != null) {
                    sigFile.delete();
                }
                if (setupFile != null) {
                    setupFile.delete();
                }
                return false;
            }

            try {
               readMeFile = verifyTextFileDownloads(tempdir, webVersionFile + "-readme");
               licenseFile = verifyTextFileDownloads(tempdir, webVersionFile + "-license");
               setChanged();
               // Observers are notified with the unchanged current condition so they can pick up
               // the newly located readme file.
               notifyObservers(currentCondition);
            } catch (FileNotFoundException e) {
                return false;
            }

            // the installer is already downloaded, display install dialog
            FileViewerFrame.clearPages();

            String downloadedLicense, previousLicense;
            try {
                downloadedLicense = FileUtility.readTextFile(
                        licenseFile.getAbsolutePath());
                previousLicense = FileUtility.readTextFile(
                        new File(Platform.getDocsPath(), "License.txt")
                                                     .getAbsolutePath());
            } catch (IOException e) {
                new ErrorDialog(e, "License file could not be read.");
                return false;
            }
            // The license page, and the "Next" label instead of "Install", appear only when the
            // downloaded license text differs from License.txt in the installed docs directory.
            boolean isNewLicense = !downloadedLicense.equals(previousLicense);
            FileViewerFrame.addPage(readMeFile, "Updating the T.O.V.A.",
                                "<html><body>A newer version of the T.O.V.A., "
                                + getAvailableVersion()
                                + ", has been downloaded. "
                                + "This is a description of what's included"
                                + " (features, fixes) in this update"
                                + " to the T.O.V.A. Click '"
                                + (isNewLicense ? "Next" : "Install")
                                + "' to install this update.</body></html>",
                                false);
            if (isNewLicense) {    // Display new license agreement
                // On Windows the license page is added only while ServiceMonitor reports the
                // service working; other platforms always get it.
                if (!Platform.isWindows() || ServiceMonitor.isWorking()) {
	                FileViewerFrame.addPage(licenseFile, "Exit and install this update?",
                                "<html><body>In order to install this version,"
                                + " you must review and"
                                + " accept the following license agreement."
                                + " Would you like to exit the T.O.V.A."
                                + " and install the new version?<br><br>"
                                + "<b>Warning:</b> You should save"
                                + " your work, disconnect the"
                                + " T.O.V.A. hardware, and close"
                                + " all other applications"
                                + " before proceeding.</body></html>",
                                true);
                }
            }

            // readMeFile is non-null here because verifyTextFileDownloads throws instead of
            // returning null.
            if (readMeFile != null) {
                return true;
            }
            return false;
        } else {
            return false;
        }

    }

    /**
     * Strings that are equal ignoring case count as not newer without parsing; otherwise the
     * result comes from Version.compareTo.
     */
    private static boolean newerThan(String first, String second) {
        if (first.equalsIgnoreCase(second)) {
            return false;
        }
        Version version1 = new Version(first);
        Version version2 = new Version(second);

        if (version1.compareTo(version2) > 0) {
            return true;
        } else {
            return false;
        }       
    }

    /**
     * Tries each extension in order; an IOException, such as the file being absent on the server,
     * moves on to the next, while a cancel propagates. Returns null when no extension succeeds.
     */
    private File downloadTextFile(String directory, String baseName)
                                    throws CanceledDownloadException {
        for (String ext : exts) {
            File dest = new File(directory, baseName + ext);
            try {
                downloadFile(dest);
                return dest;
            } catch (IOException e) {
                // try the next extension
            }
        }
        logger.info("Couldn't find " + baseName + " on server!");
        return null;
    }

    /**
     * Returns the first existing file in extension order and throws instead of returning null,
     * which verifyDownload relies on.
     */
    private File verifyTextFileDownloads(String directory, String baseName)
                                         throws FileNotFoundException {
        for (String ext : exts) {
            File dest = new File(directory, baseName + ext);
            if (dest.exists()) {
                return dest;
            }
        }
        throw new FileNotFoundException("Couldn't find " + baseName + " on system!");
    }


    /**
     * A cancelled download no longer blocks a new check; otherwise checks wait until the download
     * thread changes the condition.
     */
    @Override
    public void updateStatus() {
        // don't check in the middle of a download
        if (currentCondition == DOWNLOADING && !cancelDownload) {
            return;
        }

        if (!isCheckAllowed) {
            isCheckAllowed = AdminPrefs.getPrefs().getAutomaticUpdate().isCheck();
        }
        if (!isReported) {
            isReported = AdminPrefs.getPrefs().getAutomaticUpdate().isReported();
        }

        if (isCheckAllowed) {
            lookForUpdate();
        } else {
            switchCondition(CHECK_FOR_UPDATES);
        }    
    }

    /**
     * Reads the static singleton directly, so getUpdater must have created it first or this throws
     * a NullPointerException.
     */
    public static StatusCondition getUpdaterState() {
    	return updater.currentCondition;
    }

    public File getReadMeFile() {
        return readMeFile;
    }

    /**
     * Sets both flags for the rest of the process, so later updateStatus calls always check and
     * lookForUpdate treats the user as informed.
     */
    public void allowCheckForUpdate() {
        isCheckAllowed = true;
        isReported = true;
    }
}
