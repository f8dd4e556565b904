package com.beldevia.util;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.FileViewerFrame;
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
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

/** Abstract to win/mac updaters. */
public abstract class Updater extends Monitor {
  private static final Logger logger = Logger.getLogger(Updater.class);

  public final static MonitorStates DOWNLOADING = new MonitorStates(StatusListener.Status.ALL_GOOD);
  public final static MonitorStates AVAILABLE = new MonitorStates(StatusListener.Status.WARNING);
  public final static MonitorStates DOWNLOAD_FAILED = new MonitorStates(StatusListener.Status.ERROR);
  public final static MonitorStates VERIFYING = new MonitorStates(StatusListener.Status.ALL_GOOD);
  public final static MonitorStates READY_TO_INSTALL = new MonitorStates(StatusListener.Status.WARNING);
  public final static MonitorStates UP_TO_DATE = new MonitorStates(StatusListener.Status.ALL_GOOD);
  public final static MonitorStates NO_CONNECTION = new MonitorStates(StatusListener.Status.OUT_OF_ORDER);
  public final static MonitorStates CHECK_FOR_UPDATES = new MonitorStates(StatusListener.Status.DISABLED);
  public final static MonitorStates SESSION_DATA = new MonitorStates(StatusListener.Status.OUT_OF_ORDER);

  private final JProgressBar progress = new JProgressBar();
  private final JLabel progressLabel = new JLabel();
  private URL SourceURL;
  private String queryString;
  private String webVersionFile;
  private File readMeFile = null,
               licenseFile = null;
  protected File setupFile;
  private File sigFile;
  private static String tempdir = Platform.getTempPath();
  private static String platform = Platform.get().name().toLowerCase(Locale.ENGLISH);
  private boolean cancelDownload = false;
  protected static Updater updater = null;
  private static boolean isCheckAllowed = false;

  public Updater() {
    progress.setIndeterminate(false);
    isCheckAllowed = AdminPrefs.getPrefs().getAutomaticUpdate().isCheck();
    if(isCheckAllowed)
      lookForInternet();
  }

  /* Factory method ======================================================== */
  public static Updater getUpdater() {
    if(updater == null){
      try {
        switch (Platform.get()) {
          case MAC:
            updater = new UpdateMac();
            break;
          case WINDOWS:
            updater = new UpdateWindows();
            break;
          default:
            updater = null;
        }
      } catch (IOException ex) {
        new ErrorDialog(ex, "Unable to get update panel");
      }
    }
    return updater;
  }

  /** Returns installed version and branch.
   *
   * The version is read from the tova-version resource. */
  public static String getInstalledVersion() {
    String version;
    try{
      URL versionUrl = ClassLoader.getSystemResource("tova-version");
      BufferedReader reader = new BufferedReader(new InputStreamReader(versionUrl.openStream(), "US-ASCII"));
      try{
        version = reader.readLine();
      }
      finally{
        reader.close();
      }
    }
    catch(Exception e){
      logger.warn("Failed to read tova-version", e);
      version = "8.1-unreleased";
    }
    return version + AdminPrefs.getPrefs().getUpdateBranch().getVersionSuffix();
  }

  /** @return true if the update server could be reached and returned a valid
    * URL of the current update file. */
  public boolean lookForInternet() {
    if (Platform.isLinux()) {
      return false;
    }
    queryString = "?version=" + getInstalledVersion() + "&sn=" + Prefs.getPrefs().getLastSerialNumber();
    String aURLText = getUpdateURL() + queryString;
    logger.info("Reading url - '" + aURLText + "'");

    /* The contents of the URL are expected to be a single line holding the
     * URL of the update file; anything else is rejected below. */
    String base;
    try {
      base = FileUtility.readString(new URL(aURLText).openStream(), "US-ASCII").trim();
    } catch (IOException e) {
      return false;
    }
    try{
      SourceURL = new URL(base);
      webVersionFile = base.substring(base.lastIndexOf('/') + 1);
    }
    catch(MalformedURLException e){
      logger.warn("Can't get update URL from updates.example: got " + base);
      return false;
    }
    logger.info("tempdir = '" + tempdir + "'");
    setupFile = new File(tempdir,webVersionFile);
    sigFile = new File(tempdir, webVersionFile + ".sig");
    return true;
  }
  
  /** Gets the version that is available as an update on the update server.
   * Returns null if no update file name is known yet. */
  public String getAvailableVersion() {
    if(webVersionFile == null){
      return null;
    }
    return webVersionFile.substring(0, webVersionFile.lastIndexOf(".")).split("_")[1]
        + AdminPrefs.getPrefs().getUpdateBranch().getVersionSuffix();
  }

  /** Downloads the given file from the current SourceURL into the given local
    * file, unless that file already exists. */
  private void downloadFile(File dest) throws IOException {
    if(dest.exists()){
      logger.info("'" + dest.getName() + "' exists already.");
      return;
    }
    URL url = new URL(SourceURL, dest.getName() + queryString);
    logger.debug("Downloading '" + dest + "'...");
    progressLabel.setText("Downloading '" + dest.getName() + "'...");
    URLConnection connection = url.openConnection();
    InputStream input = connection.getInputStream();
    progress.setMaximum(connection.getContentLength());
    FileOutputStream out;
    try{
      out = new FileOutputStream(dest);
    }
    catch(IOException e){
      input.close();
      throw e;
    }
    byte[] data = new byte[8192];
    int n = 0, i = 0;
    try{
      while((n = input.read(data)) > 0 && !cancelDownload){
        out.write(data, 0, n);
        progress.setValue(i += n);
      }
    }
    catch(IOException e){
      input.close();
      out.close();
      dest.delete();
      throw e;
    }
    input.close();
    out.close();

    if(cancelDownload){
      cancelDownload = false;
      dest.delete();
      throw new InterruptedIOException("Canceled download of " + dest.getName() + ".");
    }

    logger.debug("'" + dest.getAbsolutePath() + "' downloaded.");
  }

  /** Queries the update server and sets an appropriate status. Downloads
    * only if automatic download is enabled. */
  public void lookForUpdate(){
    new Thread("check-version"){
      public void run(){
        if (!lookForInternet()){
          switchState(NO_CONNECTION);
          return;
        }
        String installedVersion = getInstalledVersion();
        logger.warn("Installed T.O.V.A. version: " + installedVersion);
        String availableVersion = getAvailableVersion();
        if(availableVersion == null){
          switchState(NO_CONNECTION);
          return;
        }
        logger.info("DownloadUpdate returned Web version file '" + webVersionFile + "'");
        logger.info("Web version - '" + availableVersion + "'");
        logger.info("Installed version - '" + installedVersion + "'");
        if(!newerThan(availableVersion, installedVersion)){
          switchState(UP_TO_DATE);
          return;
        }
        // don't download in the startup mode
        if(UI.isStartupMode()){
          switchState(AVAILABLE);
          return;
        }
        if(verifyDownload()){
          if(DeviceStatus.getDevice().getDeviceState() == DeviceStatus.ATTACHED){
            USBDStatus status = DeviceStatus.getDevice().getStatus();
            switch(status.session){
              case SESSIONDATA:
              case CREDITED:
                switchState(SESSION_DATA);
                break;
              default:
                switchState(READY_TO_INSTALL);
            }
          }
          else{
            switchState(READY_TO_INSTALL);
          }
          return;
        }
        if(AdminPrefs.getPrefs().getAutomaticUpdate().isDownload()){
          download();
        }
        else{
          switchState(AVAILABLE);
        }
      }
    }.start();
  }

  /** Get the URL of the update server.
    *
    * This is just the URL to the file on the update server that contains
    * the file name of the update to download: the update itself is
    * downloaded by download(). */
  public static String getUpdateURL() {
    return "https://updates.example/installers/"
      + AdminPrefs.getPrefs().getUpdateBranch().name().toLowerCase(Locale.ENGLISH)
      + "/" + platform + "/current";
  }

  /* ========== Manual update methods ====================================== */
  /** Returns the local temp path of the update file named by the update server. */
  public static String getUpdateFileName() throws IOException {
    String aURLText = getUpdateURL();
    logger.info("Reading url - '" + aURLText + "'");
    String base = FileUtility.readString(new URL(aURLText).openStream(), "US-ASCII").trim();
    return Platform.getTempPath() + base.substring(base.lastIndexOf('/') + 1);
  }

  /* Downloads asynchronously. */
  public void download() {
    if (currentState == DOWNLOADING) {
      return;
    }
    cancelDownload = false;
    switchState(DOWNLOADING);
    new Thread("download-update") {

      public void run() {
        try {
          // Get the readme and license files
          downloadTextFile(tempdir, webVersionFile + "-readme");
          downloadTextFile(tempdir, webVersionFile + "-license");
          downloadFile(sigFile);
          downloadFile(setupFile);
        } catch (IOException e) {
          switchState(AVAILABLE);
          if (!(e instanceof InterruptedIOException)) {
            new ErrorDialog(e, "Failed to download update files.");
          }

          return;
        }
        if (verifyDownload()) {
          switchState(READY_TO_INSTALL);
        } else {
          switchState(DOWNLOAD_FAILED);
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

  public void cancelDownload() {
    cancelDownload = true;
  }

  /** Manually launch installer and exit the UI.
   * @param sigFailed if true, open the download page in the browser instead of
   *  launching the local installer. The browser is also used if no local
   *  installer exists or it does not pass signature verification.
   */
  public static void manualUpdate(boolean sigFailed) {
    try {
      String setup = getUpdateFileName(); // Throws IOException if connection fails
      File setupFile = (setup == null) ? null : new File(setup);
      if(sigFailed || setupFile == null || !setupFile.exists() || !isVerifiedSetup(setupFile)){
        // Open the download page in the browser to download manually
        String url = getUpdateURL() + ".cgi";
        logger.debug("Opening browser to '" + url + "'");
        Desktop.getDesktop().browse(URI.create(url));
      }else{
        logger.debug("Running '" + setupFile + "'");
        Desktop.getDesktop().open(setupFile);
        logger.debug("Exiting the UI...");
      }
      System.exit(0);
    } catch (Exception e) {
      new ErrorDialog(e, "Manual update failed.");
    }
  }

  /** @return true if the given file is the shared updater's setup file and
    * its signature verifies. */
  private static boolean isVerifiedSetup(File file) {
    return updater != null && updater.setupFile != null
        && file.getAbsoluteFile().equals(updater.setupFile.getAbsoluteFile())
        && updater.verify();
  }

  /** @return true if the file was verified; false otherwise. */
  private boolean verifyDownload() {
    if (Platform.isLinux()) {
      return false;
    }
    if (!verify()) {
      /* if verify fails, delete the signature and setup files */
      if(sigFile != null){
        sigFile.delete();
      }
      if(setupFile != null){
        setupFile.delete();
      }
      return false;
    }
    try {
      readMeFile = verifyTextFileDownloads(tempdir, webVersionFile + "-readme");
      licenseFile = verifyTextFileDownloads(tempdir, webVersionFile + "-license");
      setChanged();
      notifyObservers(currentState);
    } catch (FileNotFoundException e) {
      return false;
    }
    FileViewerFrame.clearPages();
    // Check if license has changed
    String downloadedLicense, previousLicense;
    try {
      downloadedLicense = FileUtility.readTextFile(licenseFile.getAbsolutePath());
      previousLicense = FileUtility.readTextFile(new File(Platform.getDocsPath(), "License.txt").getAbsolutePath());
    } catch (IOException e) {
      new ErrorDialog(e, "License file could not be read.");
      return false;
    }
    boolean isNewLicense = !downloadedLicense.equals(previousLicense);
    FileViewerFrame.addPage(readMeFile, "Updating the T.O.V.A.",
            "<html><body>A newer version of the T.O.V.A., " + getAvailableVersion()
            + ", has been downloaded. "
            + "This is a description of what's included (features, fixes) in this "
            + "update to the T.O.V.A. Click '" + (isNewLicense ? "Next" : "Install") + "' to install this update.</body></html>",
        false);
    if (isNewLicense) {
      FileViewerFrame.addPage(licenseFile, "Exit and install this update?",
              "<html><body>In order to install this version, you must review and accept the following license agreement. "
              + "Would you like to exit the T.O.V.A. and install the new version?"
              + "<br><br><b>Warning:</b> You should save your work, disconnect the T.O.V.A. hardware, and close all other applications before proceeding.</body></html>",
          true);
    }
    if (readMeFile != null) {
      return true;
    }
    return false;
  }

  private static boolean newerThan(String v1, String v2) {
    if (v1.equalsIgnoreCase(v2)) {
      return false;
    }
    Version version1 = new Version(v1);
    Version version2 = new Version(v2);
    if (version1.compareTo(version2) > 0) {
      return true;
    } else {
      return false;
    }
  }

  private static String[] exts = new String[]{".txt", ".rtf", ".html"};

  private File downloadTextFile(String directory, String baseName) {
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

  private File verifyTextFileDownloads(String directory, String baseName) throws FileNotFoundException {
    for (String ext : exts) {
      File dest = new File(directory, baseName + ext);
      if (dest.exists()) {
        return dest;
      }
    }
    throw new FileNotFoundException("Couldn't find " + baseName + " on system!");
  }

  /** Update the status.
    *
    * This method is intended to be called whenever the profile or administrator
    * mode changes.  This method takes into account its isCheckAllowed variable
    * to determine if the UI should check with the file server or show
    * Not Checked.
    *
    * lookForInternet() queries the file server for the current update file. */
  public void updateStatus(){
    if(currentState == DOWNLOADING){
      return;
    }
    if(isCheckAllowed){
      if(lookForInternet()){
        lookForUpdate();
      }
      else{
        switchState(NO_CONNECTION);
      }
    }
    else{
      switchState(CHECK_FOR_UPDATES);
    }
  }
  /** Returns the current state of the shared updater. */
  public static MonitorStates getUpdaterState() {
    return updater.currentState;
  }
  
  public abstract boolean verify();
  public abstract void installUpdate();

  public File getReadMeFile() {
    return readMeFile;
  }

  /** Sets check allowed to true. */
  public void allowCheckForUpdate() {
    isCheckAllowed = true;
  }
}
