/*
 * Holds administrator-level settings in the machine-wide Java Preferences node for this package,
 * reached through one eagerly created shared instance. Each getter reads one key and falls back to
 * a fixed default when the key is absent; the enum-valued getters also fall back when the stored
 * text names no constant. Setters write primitives directly and enums by name(), so the getters'
 * valueOf calls can read them back. Version reads and writes and clearing are overrides of
 * AbstractPrefs, and isAdmin tests whether this process may write the shared node at all.
 */
package com.beldevia.data;

import com.beldevia.util.Platform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public class AdminPrefs extends AbstractPrefs {
	private static final Logger logger = Logger.getLogger(AdminPrefs.class);
	
	private static final String PREFS_VERSION = "Version";

	// Latest version of prefs.
	private static final int CURRENT_VERSION = 1;

	private static final String PATH_TO_DOCS = "Path to Docs"; //$NON-NLS-1$
	private static final String SHARED_DB_PATH = "Custom Shared Database Path"; //$NON-NLS-1$
	private static final String DB_TYPE = "Database Type"; //$NON-NLS-1$
	private static final String HIDE_SUBJECTS = "Hide Subjects"; //$NON-NLS-1$                    
	private static final String AUTO_TEST_TIME = "Automatic Test Date/Time"; //$NON-NLS-1$
	private static final String PASSWORD = "Password"; //$NON-NLS-1$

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
	private static final String AUTO_BACKUP = "Automatic DB Backup";
	private static final String BACKUP_FREQUENCY = "Backup Frequency";
	private static final String OVERWRITE_BACKUP = "Overwrite Backup";
	private static final String UPLOAD_BLIND = "Upload Blind";
	private static final String UPLOAD_NORMAL = "Upload Normal";
	private static final String BLINDING_ENABLED = "Blinding Enabled";
	
	/**
	 * A system node rather than a user node, so every account on the machine sees the same values,
	 * and any write needs permission to the system store.
	 */
	private final Preferences prefs = Preferences.systemNodeForPackage(AdminPrefs.class);
	
	public void export (OutputStream os) throws FileNotFoundException, IOException, BackingStoreException {
		// exportSubtree writes this node and its child nodes to the stream as Preferences XML.
		prefs.exportSubtree(os);
	}
	
	private AdminPrefs () {
		// prevent direct instantiation
	}
	
	/**
	 * Built when the class loads; the private constructor leaves this as the only instance.
	 */
	private static final AdminPrefs singleton = new AdminPrefs();
	
	public static AdminPrefs getPrefs () {
		return singleton;
	}
	
	@Override
	public void clearPrefs() throws BackingStoreException {
		// Removes only this node's keys, so every getter returns its hard-coded default
		// afterwards.
		prefs.clear();
	}
	
	public static enum AutomaticUpdate {
		Download,
		CheckOnly,
		NoCheck;
		
		/**
		 * Should we check for updates?
		 */
		public boolean isCheck() {
			return this != NoCheck;
		}
		
		/**
		 * Should we automatically download updates? (Implies
		 * {@link #isCheck()}.)
		 */
		public boolean isDownload() {
			// Only Download returns true here, and Download is not NoCheck, so isCheck() also
			// holds whenever this does.
			return this == Download;
		}
	}
	
	public static enum UpdateBranch {
		Development("-DEV"),
		Testing("-TST"),
		Release("");
		
		private final String suffix;
		
		private UpdateBranch(String suffix) {
			this.suffix = suffix;
		}
		
		/**
		 * @return Version suffix of this branch.
		 */
		public String getVersionSuffix() {
			return suffix;
		}
	}	
	
	public AutomaticUpdate getAutomaticUpdate() {
		// A null default tells a missing key apart from a stored one; valueOf is case-sensitive,
		// so a stored "download" throws, the exception is swallowed and Download is returned.
		String value = prefs.get(AUTO_UPDATE, null);
		if (value != null) {
			try {
				return AutomaticUpdate.valueOf(value);
			} catch (IllegalArgumentException e) {
				// Handled below.
			}
		}
		return AutomaticUpdate.Download;
	}
	
	public UpdateBranch getUpdateBranch() {
		String value = prefs.get(UPDATE_BRANCH, null);
		if (value != null) {
			try {
				return UpdateBranch.valueOf(value);
			} catch (IllegalArgumentException e) {
				// Handled below.
			}
		}
		return UpdateBranch.Release;
	}
	
	/**
	 * Package-private; both the enum type and the fallback value come from SystemPrefs.
	 */
	SystemPrefs.LaunchOption getLaunchOption() {
		String value = prefs.get(LAUNCH_OPTION, null);
		if (value != null) {
			try {
				return SystemPrefs.LaunchOption.valueOf(value);
			} catch (IllegalArgumentException e) {
				// Handled below.
			}
		}
		return SystemPrefs.DEFAULT_LAUNCH_OPTION;
	}
	
	boolean getUseBootCD() {
		// The default is recomputed from SystemPrefs on every call while the key is unset.
		return prefs.getBoolean(USE_BOOT_CD, SystemPrefs.getDefaultBootCDOption());
	}
	
	boolean getRebootLater() {
		return prefs.getBoolean(REBOOT_LATER, false);
	}
	
	int getPTEVolume() {
		return prefs.getInt(PTE_VOLUME, 8);
	}
	
	int getUSBDVolume() {
		return prefs.getInt(USBD_VOLUME, 10);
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
	
	public static enum DatabaseType {
		SHARED, PRIVATE;
	}

	public DatabaseType getDatabaseType () {
		String value = prefs.get(DB_TYPE, null);
		if (value != null ) {
			try {
				return DatabaseType.valueOf(value);
			} catch (IllegalArgumentException e) {
			}
		}
		
		// Reached both when the key is missing and when the stored name is unrecognised, because
		// the empty catch falls through to here.
		logger.warn("No database type found. Using default.");
		return DatabaseType.SHARED;
	}
	
	public boolean isSharedDB () {
		if (getDatabaseType() == DatabaseType.SHARED)
			return true;
		else
			return false;
	}
	
	public String getSharedDBPath () {
		// An empty stored string counts as unset; the fallback appends "data" to the platform path
		// with no separator added.
		String dbPath = prefs.get(SHARED_DB_PATH, ""); //$NON-NLS-1$
		if (!dbPath.equals(""))
			return dbPath;
		else
			return Platform.getSharedTOVAPath() + "data"; //$NON-NLS-1$
	}

	public String getDocsPath () {
		return prefs.get(PATH_TO_DOCS, ""); //$NON-NLS-1$
	}
	
	public boolean getAutoTestTime () {
		return prefs.getBoolean(AUTO_TEST_TIME, true);
	}

	public int getTOPASPort() {
		return prefs.getInt(TOPAS_PORT, 26000);
	}
	
	public String getPassword () {
		return prefs.get(PASSWORD, ""); //$NON-NLS-1$	
	}

	public boolean getHideSubjects () {
		return prefs.getBoolean(HIDE_SUBJECTS, false);
	}

	@Override
	protected int getVersion() {
		// Returns 0 when the key has never been written, which is below CURRENT_VERSION of 1.
		return prefs.getInt(PREFS_VERSION, 0);
	}

	@Override
	protected int getCurrentVersion() {
		return CURRENT_VERSION;
	}
	
	public boolean getAutoBackup() {
		return prefs.getBoolean(AUTO_BACKUP, true);
	}

	public String getBackupPath() {
		// The key is a literal rather than a constant, and setBackupPath uses the same literal, so
		// the two must change together.
		String path = prefs.get("Backup Path", "");
		// A stored path that no longer exists is ignored as well; for example, a shared DB path of
		// "/srv/tova/data" yields "/srv/tova".
		if (path.isEmpty() || !(new File(path).exists())) {
			path = new File(getSharedDBPath()).getParent();
		}
		return path;
	}

	public int getBackupFrequency() {
		int days = prefs.getInt(BACKUP_FREQUENCY, 30);
		// Clamped on read, since setBackupFrequency stores any int; a stored -5 comes back as 0.
		if (days < 0) {
			days = 0;
		}
		return days;
	}

	/** @return true if each automatic backup replaces the last one instead of one file per day. */
	public boolean getOverwriteBackup() {
		return prefs.getBoolean(OVERWRITE_BACKUP, false);
	}

	public boolean getUploadBlind() {
		return prefs.getBoolean(UPLOAD_BLIND, false);
	}

	public boolean getUploadNormal() {
		return prefs.getBoolean(UPLOAD_NORMAL, false);
	}

	public boolean getBlindingEnabled() {
		return prefs.getBoolean(BLINDING_ENABLED, false);
	}

	public void setAutoTestTime (boolean value) {
		prefs.putBoolean(AUTO_TEST_TIME, value);
	}
	
	public void setAutomaticUpdate(AutomaticUpdate option) {
		// Stored by constant name so getAutomaticUpdate's valueOf round-trips it; passing null
		// throws NullPointerException here.
		prefs.put(AUTO_UPDATE, option.name());
	}
	
	public void setUpdateBranch(UpdateBranch value) {
		prefs.put(UPDATE_BRANCH, value.name());		
	}
	
	public void setTOPASPort(int value) {
		prefs.putInt(TOPAS_PORT, value);
	}
	
	public void setPassword (String value) {
		prefs.put(PASSWORD, value);
	}

	public void setHideSubjects (boolean value) {
		prefs.putBoolean(HIDE_SUBJECTS, value);
	}

	public void setSharedDBPath (String value) {
		prefs.put(SHARED_DB_PATH, value);
	}

	public void setDatabaseType (DatabaseType value) {
		prefs.put(DB_TYPE, value.name());
	}
	
	@Override protected void setVersion(int value) {
		prefs.putInt(PREFS_VERSION, value);
	}
	
	public void setBackupPath(String value) {
		prefs.put("Backup Path", value);
	}

	public void setBackupFrequency(int value) {
		prefs.putInt(BACKUP_FREQUENCY, value);
	}
	
	public void setAutoBackup(boolean value) {
		prefs.putBoolean(AUTO_BACKUP, value);
	}

	/**
	 * @return true if the current user is a T.O.V.A. test Admin.
	 */
	public boolean isAdmin() {
		// Probes write access by bumping a counter: for example, a stored 0 is written as 1,
		// synced, and read back as 1.
		int x = prefs.getInt(TEST_ADMIN, 0);
		try {
			prefs.putInt(TEST_ADMIN, x + 1);
			// sync forces the write through to the backing store, so a store the process cannot
			// write fails here instead of only in memory.
			prefs.sync();
		} catch (BackingStoreException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		}
		// A read-back that differs from what was written is treated as lacking admin rights, just
		// like an exception above.
		if ((x + 1) != prefs.getInt(TEST_ADMIN, 0)) {
			return false;
		} else {
			// Resets the probe counter after success; this put is not followed by a sync in this
			// method.
			prefs.putInt(TEST_ADMIN, 0);
			return true;
		}			
	}
	
	// Everything above this comment should deal directly with the Preferences instance, and should _not_
	// call getPrefs() to access the singleton.
	//////////////////////////////////////////////////////////////////////////////////
	
	public static void writeDefaults() {
		// The one member below the marker that goes through getPrefs(), handing the shared
		// instance to AbstractPrefs.writeDefaultPrefs.
		writeDefaultPrefs(AdminPrefs.getPrefs());
	}
}
