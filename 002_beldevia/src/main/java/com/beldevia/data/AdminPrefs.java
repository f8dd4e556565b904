/*
 * Keeps administrator-level settings in the system-wide Java Preferences node for this package, so
 * the values are shared across the machine rather than held per user. One instance, reached
 * through getPrefs, wraps that node. Each getter reads one named key and returns a fixed default
 * when the key is absent. Enum settings are stored by constant name and fall back to a default
 * when the stored name matches no constant. isAdmin probes whether the node can be written, and
 * writeDefaults hands the instance to the inherited default-writing routine.
 */
package com.beldevia.data;

import com.beldevia.util.Platform;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public class AdminPrefs extends AbstractPrefs {

	public enum AutomaticUpdate {
		Download, CheckOnly, NoCheck;

		/**
		 * Only Download reports true here, while isCheck below is true for both Download and
		 * CheckOnly, so downloading always implies checking.
		 */
		public boolean isDownload() {
			if ( this == Download) { return true;} else { return false;}
		}

		public boolean isCheck() {
			if ( this == NoCheck) { return false;} else { return true;}
		}
	}

	/**
	 * Each branch carries a suffix for version strings; Release has an empty suffix, so release
	 * versions get nothing appended.
	 */
	public enum UpdateBranch {
		Development("-DEV"), 
		Testing("-TST"), 
		Release("");
		
		private UpdateBranch(String suffix) {
			this.suffix = suffix;
		}
		
		private final String suffix;
		
		public String getVersionSuffix() {
			return suffix;
		}
	}
	
	/**
	 * Writes this node and all of its child nodes to the stream in the Preferences XML export
	 * format.
	 */
	public void export(OutputStream os) throws FileNotFoundException, IOException, BackingStoreException {
		prefs.exportSubtree( os );
	}
	
	private static final Logger logger;
	private final Preferences prefs;

	private AdminPrefs() {
		prefs = Preferences.systemNodeForPackage(AdminPrefs.class);
	}

	/**
	 * This instance is built during class initialisation, before the static block assigns logger,
	 * so the constructor must not touch logger.
	 */
	private static final AdminPrefs singleton = new AdminPrefs();

	public static AdminPrefs getPrefs() {
		return singleton;
	}

	@Override
	public void clearPrefs() throws BackingStoreException {
		prefs.clear();
	}

	private static final String PREFS_VERSION = "Version";
	private static final int CURRENT_VERSION = 1;

	private static final String PATH_TO_DOCS = "Path to Docs";
	private static final String CUSTOM_SHARED_DB_PATH = "Custom Shared Database Path";
	private static final String DB_TYPE = "Database Type";
	public enum DatabaseType {SHARED, PRIVATE};
	private static final String HIDE_SUBJECTS = "Hide Subjects";
	private static final String AUTO_TEST_TIME = "Automatic Test Date/Time";
	private static final String PASSWORD = "Password";
	private static final String LAUNCH_OPTION = "Launch Option";
	private static final String USE_BOOT_CD = "Use Boot CD";
	private static final String REBOOT_LATER = "Reboot Later";
	private static final String PTE_VOLUME = "PTE Volume";
	private static final String USBD_VOLUME = "External Audio Volume";

	private static final String PTE_STIMULI_WIDTH = "PTE Stimuli Width";
	private static final String PTE_STIMULI_HEIGHT = "PTE Stimuli Height";
	private static final String USBD_STIMULI_WIDTH = "External A/V Stimuli Width";
	private static final String USBD_STIMULI_HEIGHT = "External A/V Stimuli Height";
	private static final String WARMUP_SECONDS = "Warm-up in Seconds";
	private static final String TEST_ADMIN = "Test Admin";
	private static final String AUTO_UPDATE = "AutomaticUpdate";
	private static final String UPDATE_BRANCH = "Update Branch";
	private static final String TOPAS_PORT = "T.O.V.A. PTE Activation Service";


	/**
	 * A stored name that is not a LaunchOption constant, such as a renamed value, makes valueOf
	 * throw, and the shared default is returned instead.
	 */
	SystemPrefs.LaunchOption getLaunchOption() {
		String value = prefs.get(LAUNCH_OPTION, null);
		if (value != null) {
			try {
				return SystemPrefs.LaunchOption.valueOf(value);
			} catch (IllegalArgumentException ex) {
				; // empty on purpose - fall back to default value
			}
		}
		return SystemPrefs.DEFAULT_LAUNCH_OPTION;
	}

	/**
	 * When the key is absent, the default comes from SystemPrefs rather than a literal, so it can
	 * differ between machines.
	 */
	boolean getUseBootCD() {
		return prefs.getBoolean(USE_BOOT_CD, SystemPrefs.getDefaultBootCDOption());
	}

	boolean getRebootLater() {
		return prefs.getBoolean(REBOOT_LATER, false);
	}

	int getPTEVolume() {
		return prefs.getInt(PTE_VOLUME, 8);
	}

	int getUSBDVolume() {
		return prefs.getInt(USBD_VOLUME, 10);    // 10 is the default - we cannot guess what sound device is connected.
	}

	int getPTEStimuliWidth() {
		return prefs.getInt(PTE_STIMULI_WIDTH, 100);
	}

	int getUSBDStimuliWidth() {
		return prefs.getInt(USBD_STIMULI_WIDTH, 100);
	}

	int getPTEStimuliHeight() {
		return prefs.getInt(PTE_STIMULI_HEIGHT, 100);
	}

	int getUSBDStimuliHeight() {
		return prefs.getInt(USBD_STIMULI_HEIGHT, 100);
	}

	int getWarmupSeconds() {
		return prefs.getInt(WARMUP_SECONDS, 0);
	}

	static {
		logger = Logger.getLogger(AdminPrefs.class);
	}

	/**
	 * Both a missing key and an unrecognised name reach the warning and yield SHARED, so the log
	 * does not tell the two cases apart.
	 */
	public DatabaseType getDatabaseType() {
		String value = prefs.get(DB_TYPE, null);
		if ( value != null) {
			try {
				return DatabaseType.valueOf(value);
			} catch ( IllegalArgumentException ex ) {
				; // empty on purpose - fall back to default value
			}
		}
		logger.warn("No database type found. Using default.");
		return DatabaseType.SHARED;
	}

	public String getCustomSharedDBPath() {
		// An empty stored value is treated the same as a missing one, so storing "" resets to the
		// derived path. "data" is appended with no separator, so the platform path must already
		// end with one.
		String dbPath = prefs.get(CUSTOM_SHARED_DB_PATH, "");
		if (dbPath.equals("")) {
			return Platform.getSharedTOVAPath() + "data";
		} else {
			return dbPath;
		}
	}

	public String getDocsPath() {
		return prefs.get(PATH_TO_DOCS, "");
	}

	public boolean getAutoTestTime() {
		return prefs.getBoolean(AUTO_TEST_TIME, true);
	}

	public int getTOPASPort() {
		return prefs.getInt(TOPAS_PORT, 26000);
	}	

	public String getPassword() {
		return prefs.get(PASSWORD, "");
	}

	public boolean getHideSubjects() {
		return prefs.getBoolean(HIDE_SUBJECTS, false);
	}

	@Override
	protected int getVersion() {
		// A node that has never been versioned reads as 0, below the current version of 1.
		return prefs.getInt(PREFS_VERSION, 0);
	}

	@Override
	protected int getCurrentVersion() {
		return 1;
	}

	@BeanProperty
	public void setAutoTestTime(boolean value) {
		prefs.putBoolean(AUTO_TEST_TIME, value);
	}
	
	public AutomaticUpdate getAutomaticUpdate() {
		String value = prefs.get(AUTO_UPDATE, null);
		if (value != null) {
			try { 
				return AutomaticUpdate.valueOf(value);
			} catch (IllegalArgumentException ex) {
				; // empty on purpose - fall back to default value
			}
		}
		return AutomaticUpdate.Download;
	}
	
	@BeanProperty
	public void setAutomaticUpdate(AutomaticUpdate option) {
		// The constant's name is stored so that getAutomaticUpdate can read it back with valueOf;
		// a null option throws before anything is written.
		prefs.put(AUTO_UPDATE, option.name());
	}

	public UpdateBranch getUpdateBranch() {
		String value = prefs.get(UPDATE_BRANCH, null);
		if (value != null) {
			try { 
				return UpdateBranch.valueOf(value);
			} catch (IllegalArgumentException ex) {
				; // empty on purpose - fall back to default value
			}
		}
		return UpdateBranch.Release;
	}
	
	@BeanProperty
	public void setUpdateBranch(UpdateBranch value) {
		prefs.put(UPDATE_BRANCH, value.name());
	}
	
	@BeanProperty
	public void setTOPASPort(int value) {
		prefs.putInt(TOPAS_PORT, value);
	}

	@BeanProperty
	public void setPassword(String value) {
		prefs.put(PASSWORD, value);
	}

	@BeanProperty
	public void setHideSubjects(boolean value) {
		prefs.putBoolean(HIDE_SUBJECTS, value);
	}

	@BeanProperty
	public void setCustomSharedDBPath(String value) {
		prefs.put(CUSTOM_SHARED_DB_PATH, value);
	}

	@BeanProperty
	public void setDatabaseType(DatabaseType value) {
		prefs.put(DB_TYPE, value.name());
	}

	@Override
	@BeanProperty
	protected void setVersion(int value) {
		prefs.putInt(PREFS_VERSION, value);
	}

	/**
	 * Tests write access by bumping a counter, forcing it to the backing store and reading it
	 * back. For example, a stored 3 is written as 4 and synced, then read again: if 4 comes back,
	 * the counter is set back to 0 and the result is true. A failed sync, a SecurityException, or
	 * a read-back that differs all give false, and in those cases the counter is left as it was.
	 */
	public boolean isAdmin() {
		int clearCount = prefs.getInt(TEST_ADMIN, 0);
		try {
			prefs.putInt(TEST_ADMIN, clearCount + 1);
			prefs.sync();
		} catch (BackingStoreException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		}
		if (clearCount + 1 != prefs.getInt(TEST_ADMIN, 0)) {
			// the system preferences could not be written
			return false;
		} else {
			prefs.putInt(TEST_ADMIN, 0);
			return true;
		}
	}
	
	/**
	 * Static entry point, so callers can write the defaults without first fetching the instance.
	 */
	public static void writeDefaults() {
		writeDefaultPrefs(getPrefs());
	}
}
