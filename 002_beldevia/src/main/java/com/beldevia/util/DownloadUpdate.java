/*
 * Builds a status-bar panel that asks an update server for the current installer's address,
 * decides whether it is newer than the installed version, downloads the readme, license, signature
 * and installer into the temp directory, and checks them through the subclass's verify(). Each
 * outcome has its own card, one per States value, and switchPanel is the only method that changes
 * which card CardLayout shows. The version check and the download each run on their own named
 * thread, while label, progress and card changes are posted through SwingUtilities.invokeLater.
 * The cancel button and the download thread share only the volatile cancelDownload flag.
 * Subclasses supply verify() and update(), and getUpdatePanel picks the Mac or Windows subclass.
 */
package com.beldevia.util;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.FileViewerFrame;
import com.beldevia.ui.InstallAction;
import com.beldevia.ui.SubjectsFrame;
import com.beldevia.ui.TPanel;
import com.beldevia.ui.UI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import org.apache.log4j.Logger;

/**
 * DownloadUpdate
 * Takes care of checking, downloading, and verifying new versions of the
 * T.O.V.A. software.
 */
public abstract class DownloadUpdate extends JPanel {

	private static final Logger logger = Logger.getLogger(DownloadUpdate.class);

	/**
	 * Each constant's toString is the CardLayout key used both when a card is registered and when
	 * it is shown, so one name serves both places.
	 */
	public static enum States {
		DOWNLOADING,
		AVAILABLE,
		DOWNLOAD_FAILED,
		VERIFYING,
		READY_TO_INSTALL,
		UP_TO_DATE,
		NO_CONNECTION,
		CHECK_FOR_UPDATES
	}

	/**
	 * Position in States.values() of the card last shown by the switch button; only that button
	 * moves it, so other switchPanel calls do not update it.
	 */
	private int index = 0;
	private final CardLayout cl = new CardLayout(0,0);
	private final JProgressBar progress = new JProgressBar();
	private final JLabel status = new JLabel("Processing...");
	protected JLabel verifyStatus = new JLabel("Verifying");
	protected final JButton updateButton = new JButton();
	private final JLabel availableLabel = new JLabel();
	private final JLabel downloadFailedLabel = new JLabel();
	/**
	 * Volatile because the cancel button writes it on the event thread while the download-update
	 * thread reads it; download() resets it to false before each run.
	 */
	private volatile boolean cancelDownload = false;
	protected File setupFile;
	private File sigFile;
	private URL SourceURL;
	/**
	 * Holds "?version=<installed>&sn=<last serial>", which is appended to the "current" lookup and
	 * to every file URL built in downloadFile.
	 */
	private final String queryString;
	/**
	 * Last path segment of the installer address, e.g. "foo_8.1.exe"; serves as the local file
	 * name, as the prefix for the readme, license and signature names, and as the source of
	 * getAvailableVersion.
	 */
	private String webVersionFile;
	private File readMeFile = null;
	private File licenseFile = null;
	private JButton readMeButton = new JButton("View release notes");
	private JPanel cardPanel = new JPanel(cl);

	// const
	private static String tempdir = Platform.getTempPath();
	private static String platform = Platform.get().name().toLowerCase();
	/**
	 * Extensions tried in this order for the readme and license, both when downloading and when
	 * looking on disk; the first match wins.
	 */
	private static String[] exts = { ".txt", ".rtf", ".html" };

	public abstract boolean verify();
	public abstract void update();

	public DownloadUpdate() throws IOException, MalformedURLException {
		// construct UI
		setLayout(new BorderLayout(0,0));
		setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		// Assigned before the Linux early return because a final field must be set on every path
		// out of the constructor.
		queryString = "?version=" + getInstalledVersion() + "&sn=" + Prefs.getPrefs().getLastSerialNumber();
		final String urlText = "https://files.vendor.example/installers/"
				+ AdminPrefs.getPrefs().getUpdateBranch().name().toLowerCase() + "/" + platform + "/current"
				+ queryString;
		logger.info("Reading url - '" + urlText + "'");
		// On Linux only a notice is added; the card panel, the hide button and the version check
		// are all skipped.
		if (Platform.isLinux()) {
			add(TPanel.wrap(new JLabel("Automatic updates are not currently available for Linux.")));
			return;
		}
		String url = null;
		boolean found = false;
		try {
			// The server answers with the installer's full address as ASCII text, and trim removes
			// the trailing newline. Any failure here, including a malformed address, reaches the
			// catch and leaves found false, which selects NO_CONNECTION below.
			url = FileUtility.readString(new URL(urlText).openStream(), "US-ASCII")
					.trim();
			SourceURL = new URL(url);
			webVersionFile = url.substring(url.lastIndexOf('/') + 1);
			logger.info("tempdir = '" + tempdir + "'");
			setupFile = new File(tempdir, webVersionFile);


			sigFile = new File(tempdir, webVersionFile + ".sig");

			found = true;
		} catch (IOException e) {
			found = false;
		}
		add(cardPanel, BorderLayout.CENTER);

		JButton hideButton = new JButton(new AbstractAction("Hide") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				SubjectsFrame.setStatusBarVisible(false);
			}
		});
		hideButton.setMnemonic('-');
		JPanel hidePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		hidePanel.add(hideButton);
		add(hidePanel, BorderLayout.EAST);

		// All eight cards are registered before any switchPanel call; until one runs, CardLayout
		// shows the first one added, NO_CONNECTION.
		addToStatusBar(getNoConnectionPanel(), States.NO_CONNECTION);
		addToStatusBar(getCheckForUpdatesPanel(), States.CHECK_FOR_UPDATES);
		addToStatusBar(getAvailablePanel(), States.AVAILABLE);
		addToStatusBar(getDownloadFailedPanel(), States.DOWNLOAD_FAILED);
		addToStatusBar(getDownloadingPanel(), States.DOWNLOADING);
		addToStatusBar(getVerifyingPanel(), States.VERIFYING);
		addToStatusBar(getInstallPanel(), States.READY_TO_INSTALL);
		addToStatusBar(getUpToDatePanel(), States.UP_TO_DATE);

		// look for update
		if (found) {
			// Check automatically only if the update policy allows it
			if (AdminPrefs.getPrefs().getAutomaticUpdate().isCheck()) {
				// Automatic lookup only when the policy's isCheck allows it; otherwise the user
				// starts the same lookup from the CHECK_FOR_UPDATES card.
				lookForUpdateVersion();
			} else {
				switchPanel(States.CHECK_FOR_UPDATES);
			}
		} else {
			// The update server could not be reached
			switchPanel(States.NO_CONNECTION);
		}
	}

	private void addToStatusBar(JPanel panel, States state) {
		cardPanel.add(panel, state.toString());
	}

	/**
	 * Steps through every card in enum order, wrapping from the last back to the first; since it
	 * goes through switchPanel, it also sets SubjectsFrame's update flag.
	 */
	public JButton getSwitchButton() {
		return new JButton(new AbstractAction("switch") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				index++;
				if (index >= States.values().length)
					index = 0;
				switchPanel(States.values()[index]);
			}
		});
	}

	private void updateReadMe() {
		// The release-notes button is enabled only once verifyDownload has found a readme on disk.
		readMeButton.setEnabled(readMeFile != null);
	}

	/**
	 * Runs on a new thread so the version check and file verification stay off the event thread.
	 * The order of decisions is: no known version gives NO_CONNECTION, not newer gives UP_TO_DATE,
	 * and startup screens give AVAILABLE without touching files. Files already verified in temp
	 * give READY_TO_INSTALL; otherwise the code downloads if policy allows, or else shows
	 * AVAILABLE.
	 */
	private void lookForUpdateVersion() {
		new Thread("check-version") {
			@Override
			public void run() {
				String installedVersion = getInstalledVersion();
				logger.warn("Installed T.O.V.A. version: " + installedVersion);
				switch (Platform.get()) {
				case MAC:
				case WINDOWS:
					String availableVersion = getAvailableVersion();
					if (availableVersion == null) {
						switchPanel(States.NO_CONNECTION);
						return;
					}
					logger.info("DownloadUpdate returned Web version file '" + webVersionFile + "'");
					logger.info("Web version - '" + availableVersion + "'");
					logger.info("Installed version - '" + installedVersion + "'");
					// Example: available "8.1" against installed "8.0" compares greater, so the
					// flow continues; identical strings return false at once.
					if (!newerThan(availableVersion, installedVersion)) {
						switchPanel(States.UP_TO_DATE);
						return;
					}
					if (UI.isStartupMode()) {
						// We are in the startup screens.
						switchPanel(States.AVAILABLE);
						return;
					}
					// Files left in temp by an earlier run are reused if they pass. A failed
					// verify deletes the installer and signature, so the download below fetches
					// fresh copies instead of skipping them as existing.
					if (verifyDownload()) {
						switchPanel(States.READY_TO_INSTALL);
						return;
					}
					if (AdminPrefs.getPrefs().getAutomaticUpdate().isDownload()) {
						download();
					} else {
						switchPanel(States.AVAILABLE);
					}
					break;
				case LINUX:
					break;
				}
			}
		}.start();
	}

	public void updateForVersion() {
		// Runs on every switchPanel, so the install button and both labels carry the version known
		// at the moment the card changes.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// should already know what the available version is
				String currentVersion = getAvailableVersion();
				updateButton.setText("Install software update" + " (v. " + currentVersion + ")");
				downloadFailedLabel.setText("Downloading the update, v. " + currentVersion + ", failed.");
				availableLabel.setText("A new update, v. " + currentVersion + ", is available for download.");
			}
		});
	}

	/**
	 * Callable from any thread. Only READY_TO_INSTALL and AVAILABLE flag updates as available in
	 * SubjectsFrame; both cases fall through to the same assignment.
	 */
	public void switchPanel(final States state) {
		boolean available = false;
		switch (state) {
		case READY_TO_INSTALL:
		case AVAILABLE:
			available = true;
		}
		SubjectsFrame.setUpdatesAvailable(available);
		logger.debug(state.toString());
		updateForVersion();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				cl.show(cardPanel, state.toString());
			}
		});
	}

	/**
	 * Reads the first line of the version resource on the system class path and adds the branch
	 * suffix. Any failure, including a missing resource, falls back to a fixed placeholder, and
	 * the suffix is still added.
	 */
	public static String getInstalledVersion() {
		String version;
		try {
			URL versionURL = ClassLoader.getSystemResource("tova-version");
			BufferedReader r = new BufferedReader(new InputStreamReader(versionURL.openStream(), "US-ASCII"));
			try {
				version = r.readLine();
			} finally {
				r.close();
			}
		} catch (Exception e) {
			logger.warn("Failed to read tova-version", e);
			version = "8.0-unreleased";
		}
		return version + AdminPrefs.getPrefs().getUpdateBranch().getVersionSuffix();
	}

	/**
	 * Returns null for Linux, for unknown platforms, and when construction throws an IOException
	 * (after an ErrorDialog), so callers must handle null.
	 */
	public static DownloadUpdate getUpdatePanel() {
		try {
			switch (Platform.get()) {
			case LINUX:
				return null;
			case MAC:
				return new UpdateMac();
			case WINDOWS:
				return new UpdateWindows();
			default:
				return null;
			}
		} catch (IOException e) {
			new ErrorDialog(e, "Unable to get update panel");
			return null;
		}
	}

	/**
	 * check if v1 is newer than v2
	 */
	private static boolean newerThan(String v1, String v2) {
		// Versions are equal
		if (v1.equalsIgnoreCase(v2)) {
			return false;
		}

		// Check if v1 > v2
		Version version1 = new Version(v1);
		Version version2 = new Version(v2);

		// Only a strictly greater Version counts as newer; for example, "8.0" against "8.1"
		// returns false.
		if (version1.compareTo(version2) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * get version string of last downloaded file May return null!
	 */
	public String getAvailableVersion() {
		// Null until the constructor has learned the installer name.
		if (webVersionFile == null)
			return null;

		// Example: "foo_8.1.exe" is cut at its last '.' to "foo_8.1" and split on '_' to give
		// "8.1", then the branch suffix is added, matching what getInstalledVersion appends.
		return webVersionFile.substring(0, webVersionFile.lastIndexOf('.')).split("_")[1]
				+ AdminPrefs.getPrefs().getUpdateBranch().getVersionSuffix();
	}

	/**
	 * download a file to a temp directory
	 */
	private void downloadFile(final File f) throws IOException {
		// An existing file counts as complete and is not fetched again; verifyDownload is what
		// removes installer files that fail verification.
		if (f.exists()) {
			logger.info("'" + f.getName() + "' exists already.");
			return;
		}
		// Resolved relative to SourceURL, so the file is fetched beside the installer: base
		// ".../x/foo_8.1.exe" with "foo_8.1.exe.sig" gives ".../x/foo_8.1.exe.sig" plus the query
		// string.
		URL url = new URL(SourceURL, f.getName() + queryString);
		logger.debug("Downloading '" + f + "'...");
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				status.setText("Downloading '" + f.getName() + "'...");
			}
		});
		URLConnection connection = url.openConnection();
		InputStream input = connection.getInputStream();
		final int length = connection.getContentLength();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progress.setIndeterminate(false);
				// The maximum is the server-reported length, and each update in the loop sets the
				// running total of bytes written.
				progress.setMaximum(length);
			}
		});
		FileOutputStream out;
		try {
			out = new FileOutputStream(f);
		} catch (IOException e) {
			// Closes the input stream before rethrowing so the connection is not left open when
			// the output file can't be created.
			input.close();
			throw e;
		}
		byte[] data = new byte[8192];
		int n = 0, i = 0;
		try {
		// Cancel is checked only between reads, so it takes effect after the current block of up
		// to 8192 bytes.
		while ((n = input.read(data)) > 0 && !cancelDownload) {
			out.write(data, 0, n);
			i += n;
			final int value = i;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					progress.setValue(value);
				}
			});
		}
		} catch (IOException e) {
			input.close();
			out.close();
			// Deletes the partial file so that the exists() shortcut above won't take it for a
			// finished download next time.
			f.delete();
			throw e;
		}
		input.close();
		out.close();
		// A cancel also deletes the partial file and throws InterruptedIOException, which
		// download() recognises and answers without an error dialog.
		if (cancelDownload) {
			f.delete();
			throw new InterruptedIOException("Canceled download of " + f.getName() + ".");
		}
		logger.debug("'" + f.getAbsolutePath() + "' downloaded.");
	}

	/**
	 * Tries each extension in turn, swallows every failure, and returns null when none works; a
	 * copy already in temp counts as found because downloadFile returns early.
	 */
	private File downloadTextFile(String path, String name) {
		for (String ext : exts) {
			File f = new File(path, name + ext);
			try {
				downloadFile(f);
				return f;
			} catch (IOException e) {
			}
		}
		logger.info("Couldn't find " + name + " on server!");
		return null;
	}

	/**
	 * Same extension order as downloadTextFile, but only checks the disk, and throws instead of
	 * returning null.
	 */
	private File verifyTextFileDownloads(String path, String name) throws FileNotFoundException {
		for (String ext : exts) {
			File f = new File(path, name + ext);
			if (f.exists()) {
				return f;
			}
		}
		throw new FileNotFoundException("Couldn't find " + name + " on system!");
	}

	public void download() {
		cancelDownload = false;
		// The cancel flag is reset and the card switched on the caller's thread. The background
		// thread then fetches readme, license, signature and installer in that order, and only
		// signature or installer failures throw here.
		switchPanel(States.DOWNLOADING);
		new Thread("download-update") {
			@Override
			public void run() {
				try {
					// download the files
					downloadTextFile(tempdir, webVersionFile + "-readme");
					downloadTextFile(tempdir, webVersionFile + "-license");
					downloadFile(sigFile);
					downloadFile(setupFile);
				} catch (IOException e) {
					// Any download error returns to AVAILABLE so the user can retry; a cancel
					// skips the error dialog.
					switchPanel(States.AVAILABLE);
					if (!(e instanceof InterruptedIOException))
						new ErrorDialog(e, "Failed to download update files.");
					return;
				}
				// verify
				if (verifyDownload())
					switchPanel(States.READY_TO_INSTALL);
				else
					switchPanel(States.DOWNLOAD_FAILED);
			}
		}.start();
	}

	private boolean verifyDownload() {
		// A failed platform verify() deletes the signature and installer so the next download
		// fetches them again.
		if (!verify()) {
			if (sigFile != null)
				sigFile.delete();
			if (setupFile != null)
				setupFile.delete();
			return false;
		}
		try {
			// The readme and license must both be on disk; a missing one fails verification
			// without deleting the installer.
			readMeFile = verifyTextFileDownloads(tempdir, webVersionFile + "-readme");
			updateReadMe();
			licenseFile = verifyTextFileDownloads(tempdir, webVersionFile + "-license");
		} catch (FileNotFoundException e) {
			return false;
		}
		// Clears queued pages first, because verification can run twice (at lookup and after
		// download) and would otherwise stack duplicate pages.
		FileViewerFrame.clearPages();

		// figure out if the license has updated between versions
		final String newLicense;
		final String oldLicense;
		try {
			newLicense = FileUtility.readTextFile(licenseFile.getAbsolutePath());
			oldLicense = FileUtility.readTextFile(new File(Platform.getDocsPath(), "License.txt").getAbsolutePath());
		} catch (IOException e) {
			new ErrorDialog(e, "License file could not be read.");
			return false;
		}
		// Exact text comparison with the installed License.txt: any difference adds the license
		// acceptance page, and the readme page then says "Next" instead of "Install".
		final boolean isNewLicense = !newLicense.equals(oldLicense);

		FileViewerFrame.addPage(readMeFile, "Updating the T.O.V.A.", "<html><body>" + "A newer version of the T.O.V.A., "
				+ getAvailableVersion() + ", has been downloaded. "
				+ "This is a description of what's included (features, fixes) in this "
				+ "update to the T.O.V.A. Click '" + (isNewLicense ? "Next" : "Install")
				+ "' to install this update.</body></html>", false);
		if (isNewLicense) {
			FileViewerFrame.addPage(licenseFile, "Exit and install this update?",
					"<html><body>In order to install this version, you must review and accept the "
							+ "following license agreement. Would you like to exit the T.O.V.A. "
							+ "and install the new version?<br><br>"
							+ "<b>Warning:</b> You should save your work, disconnect the "
							+ "T.O.V.A. hardware, and close all other applications " + "before proceeding.</body></html>",
					true);
		}
		// Always true at this point, because verifyTextFileDownloads would have thrown if no
		// readme existed.
		return (readMeFile != null);
	}

	public static String getUpdateURL() {
		// Same address the constructor queries, but without the query string.
		return "https://files.vendor.example/installers/" + AdminPrefs.getPrefs().getUpdateBranch().name().toLowerCase()
				+ "/" + platform + "/current";
	}

	public static String getUpdateFileName() throws IOException {
		final String urlText = getUpdateURL();
		logger.info("Reading url - '" + urlText + "'");
		// Queries the server again and joins the last segment to the temp path by string
		// concatenation, unlike the constructor's new File(dir, name).
		String url = FileUtility.readString(new URL(urlText).openStream(), "US-ASCII").trim();
		return Platform.getTempPath() + url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * Run the already downloaded installer, or open the download page in a
	 * browser for a manual download.
	 */
	public static void manualUpdate(boolean sigFailed) {
		try {
			String fileString = getUpdateFileName();
			File targetFile = fileString == null ? null : new File(fileString);
			// The browser opens the ".cgi" form of the update URL when the signature failed or no
			// installer is in temp; otherwise the desktop's default handler opens the installer.
			if (sigFailed || targetFile == null || !targetFile.exists()) {
				// open downloads page in a browser
				String url = getUpdateURL() + ".cgi";
				logger.debug("Opening browser to '" + url + "'");
				Desktop.getDesktop().browse(URI.create(url));
			} else {
				logger.debug("Running '" + targetFile + "'");
				Desktop.getDesktop().open(targetFile);
				logger.debug("Exiting the UI...");
			}
			// Exits after launching either the browser or the installer; an exception skips the
			// exit and shows an ErrorDialog instead.
			System.exit(0);
		} catch (Exception e) {
			new ErrorDialog(e, "Manual update failed.");
		}
	}

	private Component aLittleSpace() {
		return Box.createHorizontalStrut(5);
	}

	private JPanel getAvailablePanel() {
		JPanel p = TPanel.getThinPanel();
		p.add(availableLabel);
		p.add(aLittleSpace());
		JButton b;
		p.add(b = new JButton(new AbstractAction("Download update") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				download();
			}
		}));
		b.setMnemonic('W');
		return p;
	}

	private JPanel getDownloadFailedPanel() {
		JPanel p = TPanel.getThinPanel();
		p.add(downloadFailedLabel);
		p.add(aLittleSpace());
		JButton b;
		p.add(b = new JButton(new AbstractAction("Retry download") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				download();
			}
		}));
		b.setMnemonic('W');
		p.add(aLittleSpace());
		p.add(b = new JButton(new AbstractAction("Install update manually") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				manualUpdate(true);
			}
		}));
		b.setMnemonic('L');
		return p;
	}

	private JPanel getCheckForUpdatesPanel() {
		JPanel p = TPanel.getThinPanel();
		JButton b = new JButton("Check for updates");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Runs the same background lookup the constructor starts when automatic checks are
				// allowed.
				lookForUpdateVersion();
			}
		});
		b.setMnemonic('K');
		p.add(b);
		return p;
	}

	private JPanel getNoConnectionPanel() {
		JPanel p = TPanel.getThinPanel();
		p.add(new JLabel("Unable to check for T.O.V.A. updates (no Internet connection)."));
		return p;
	}

	private JPanel getUpToDatePanel() {
		JPanel p = TPanel.getThinPanel();
		// The installed version is read once when the card is built and never refreshed.
		p.add(new JLabel("T.O.V.A. software (v. " + getInstalledVersion() + ") is up-to-date."));
		return p;
	}

	private JPanel getInstallPanel() {
		JPanel p = TPanel.getThinPanel();
		p.add(updateButton);
		// The install button's text is set later by updateForVersion, and its action receives this
		// panel.
		updateButton.addActionListener(new InstallAction(this));
		updateButton.setMnemonic('L');
		p.add(aLittleSpace());
		p.add(readMeButton);
		readMeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Shows whichever readme the latest verifyDownload found.
				FileViewerFrame.showOneFile(readMeFile, "Release Notes");
			}
		});
		readMeButton.setMnemonic('R');
		return p;
	}

	private JPanel getVerifyingPanel() {
		JPanel p = TPanel.getThinPanel();
		// Indeterminate because verify() reports no progress; verifyStatus is protected so
		// subclasses can change its text.
		JProgressBar fakeProgress = new JProgressBar();
		fakeProgress.setIndeterminate(true);
		p.add(fakeProgress);
		p.add(aLittleSpace());
		p.add(verifyStatus);
		return p;
	}

	private JPanel getDownloadingPanel() {
		JPanel p = TPanel.getThinPanel();
		p.add(progress);
		p.add(aLittleSpace());
		p.add(status);
		p.add(aLittleSpace());
		JButton cancelDownloadButton = new JButton(new AbstractAction("Cancel download") {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Only sets the flag; the download thread notices at its next read and deletes the
				// partial file.
				cancelDownload = true;
			}
		});
		p.add(cancelDownloadButton);
		return p;
	}

}
