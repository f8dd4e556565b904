package com.beldevia.data;

import com.beldevia.ui.ErrorDialog;
import com.beldevia.util.Platform;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import org.apache.log4j.Logger;

/**
 * Production system preferences, stored in a simple properties file.
 * <p>
 * These preferences specify launch behavior, default volume and audio settings, the
 * results from the last PTE, and so on. When no properties file exists yet, the values
 * are initially taken from <tt>AdminPrefs</tt>.
 * <p>
 * Static access is provided via <tt>SystemPrefs.get()</tt>. The object supports 
 * <tt>PropertyChangeListeners</tt> to alert clients of changed variables at runtime.
 */
public class SystemPrefs extends AbstractPrefs 
{
	//////////////////////////INNER ENUMS/////////////////////////
	public static enum BootMethod 
	{
		AUTOMATIC("Automatic (default)", 'T'), 
		CD("Use boot CD", 'B'), 
		FLASH_DRIVE("Use flash drive", 'F'),
		BOOT_MENU("Windows boot menu", 'W');
		
		private String label; 
		/**
		 * The char mnemonics are widened to int key codes.
		 */
		private int mnemonic;
		
		private BootMethod(String label, int mnemonic) 
		{
			this.label = label;
			this.mnemonic = mnemonic;
		}
		
		public String getLabel() { return label; }
		public int getMnemonic() { return mnemonic; }
		
		/**
		 * Off Windows, only the flash drive is offered. The returned list is fixed-size.
		 */
		public static List<BootMethod> getValuesList()
		{
			if (Platform.isWindows()) return Arrays.asList(BootMethod.values());
			else return Arrays.asList(BootMethod.FLASH_DRIVE);
		}
	}
	public enum LaunchOption { PTE, EAV };
	
	
	////////////////STATIC FIELDS////////////////
	public static String NONE_RECORDED = "None recorded";
	private static final Logger logger = Logger.getLogger(SystemPrefs.class);
	private static String location = Platform.getSharedTOVAPath() + "system.properties";
	
	public static final String minimumPTE = "8.2-23"; 

	private static int CURRENT_VERSION = 1;
	private static String PREFS_VERSION = "Version";
	
	public static final LaunchOption DEFAULT_LAUNCH_OPTION = LaunchOption.PTE;
	private static final String LAUNCH_OPTION = "LaunchOption"; 
	
	/** 
	 * Tells whether PTE must be launched from a boot device.
	 * @see BootMethod
	 */
	private static final String PTE_BOOT_METHOD = "PTEBootMethod";
	/** 
	 * Tells the UI whether we might ask the user to put in a boot CD. 
	 * Programs should consult <tt>SystemPrefs.get().getBootMethod()</tt>
	 * when they need more info.
	 * @deprecated Use <tt>getBootMethod()==BootMethod.CD</tt>
	 * @see BootMethod
     */
	private static final String USE_BOOT_CD = "UseBootCD";
	/** 
	 * Tells whether rebooting can be done later (default: false).
	 */	
	public static final boolean DEFAULT_REBOOT = false;
	private static final String REBOOT_LATER = "RebootLater";
	/** 
	 * The last recorded version of PTE.
	 */
	private static final String PTE_VERSION = "PTEVersion";
	
	private static final String INSTRUCTIONS_LOCALE = "InstructionsLocale";
	
	/**
	 * Warmup time, in seconds.
	 */
	private static final String WARMUP_SECONDS = "WarmupInSeconds"; // Default: 0
	public static final int DEFAULT_WARMUP_SECONDS = 0;
	
	/** The screen to display instructions on; if unset, the last screen is used. */
	private static final String INSTRUCTIONS_SCREEN = "InstructionsScreen"; // default: last
	
	/**
	 * Tells whether offline ordering is enabled.
	 */
	private static final String OFFLINE_ORDERING = "OfflineOrdering";
	
	/**
	 * Tells whether the background service should be run.
	 */
	private static final String SERVICE_ENABLED = "ServiceEnabled";  // Default: isWindows()
	
	/** 
	 * Usage: <tt>PTEAudio=[audio device name]</tt>
	 */
	private static final String PTE_AUDIO = "PTEAudio"; // Default: empty
	/**
	 * Here we'll store the calibration factor for the PTE audio replay.
	 */
	private static final String PTE_AUDIO_CALIBRATION = "PTEAudioCalibration";
	

	
	/** If 'true', don't play audio. */
	private static final String QUIET = "Quiet";
	
	
	private static final String PTE_VOLUME = "PTEVolume";
	private static final String PTE_STIMULI_WIDTH = "PTEStimuliWidth"; // % of PTE window width
	private static final String PTE_STIMULI_HEIGHT = "PTEStimuliHeight"; // % of PTE window height
	
	private static final String USBD_VOLUME = "EAVVolume";
	private static final String USBD_STIMULI_WIDTH = "EAVStimuliWidth";
	private static final String USBD_STIMULI_HEIGHT = "EAVStimuliHeight";
	
	private static final String USBD_COMM_DELAY = "CommDelay";
	
	public static final String CALIBRATION = "Calibration";
	public static final String EAV_CALIBRATION = "EAV";
	public static final String PTE_CALIBRATION = "PTE";
	
	/** Specifies whether printing should go via PDF Reader, or direct print. */
	public static final String PDF_READER_PRINTING = "PDFReaderPrinting";

	/**
	 * Paper size: LETTER or A4.
	 */
	public static final String PAPER_SIZE = "PaperSize";
	public static final String LETTER = "LETTER";
	public static final String A4 = "A4";

	public static final String SYNC_ANALOG = "SyncAnalog";
	/** 'Sync Voltage' used during calibration's sync. Default: 250 (range 0-250). */
	public static final String SYNC_VDAC = "SyncVdac";
	
	private static final String LAST_AUTO_BACKUP = "LastAutoBackup";
	private static final String LAST_AUTO_BACKUP_RESULTS = "LastAutoBackupResults";
	private static final String LAST_UPLOAD = "LastUpload";
	private static final String UPLOAD_RESULTS = "UploadResults";
	private static final String UPLOAD_BLIND = "UploadBlind";
	private static final String UPLOAD_NORMAL = "UploadNormal";

	private static final String EEG_ISOLATED = "EEGIsolated";
	private static final String EEG_OUTPUT_VOLTAGE_LINE = "EEGOutputVoltageLine";
	private static final String EEG_DAC = "EEGdac";

	/////////////Defaults////////////
	public static final int DEFAULT_PTE_VOLUME = 8;
	public static final int DEFAULT_EAV_VOLUME = 10;
	public static final int DEFAULT_EAV_STIMULI_HEIGHT = 100;
	public static final int DEFAULT_PTE_STIMULI_HEIGHT = 100;
	public static final int DEFAULT_EAV_STIMULI_WIDTH = 100;
	public static final int DEFAULT_PTE_STIMULI_WIDTH = 100;
	
	public static boolean getDefaultBootCDOption() { return Platform.isMac(); } 
	
	@Override
	public void clearPrefs() throws BackingStoreException {
		// Clearing first drops the Version key, which makes writeDefaultPrefs see version 0 and
		// rewrite the defaults instead of returning early.
		properties.clear();
		writeDefaultPrefs(this);
	}
	public static void writeDefaultPrefs(AbstractPrefs pObj)
	{
		// An absent Version reads as 0, so defaults are written only to a fresh or cleared store.
		// A store already at CURRENT_VERSION is left untouched and is not flushed. pObj must be a
		// SystemPrefs or the cast below throws.
		if (pObj.getVersion() == pObj.getCurrentVersion()) return;
		AbstractPrefs.writeDefaultPrefs(pObj);
		((SystemPrefs)pObj).flush();
	}
	
	/////////////////GENERIC INSTANCE FIELDS/////////////////

	private Properties properties;
	
	private void setInt(String key, int value)
	{ properties.setProperty(key, Integer.toString(value)); }
	/**
	 * The default applies only when the key is absent. A stored non-numeric value throws
	 * NumberFormatException.
	 */
	private int getInt(String key, int defaultValue)
	{ return Integer.parseInt(properties.getProperty(key, Integer.toString(defaultValue))); }
	
	/**
	 * Clamps rather than rejects: 0 with range 1-10 stores 1, and 500 with range 10-300 stores
	 * 300.
	 */
	private void putRangeInt(String preference, int value, int min, int max)
	{ setInt(preference, Math.min(max, Math.max(min, value))); }
	
	private void setBoolean(String key, boolean value)
	{ properties.setProperty(key, Boolean.toString(value)); }
	/**
	 * Any stored text other than "true" (in any case) reads as false.
	 */
	private boolean getBoolean(String key, boolean def)
	{ return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(def))); }
	

	//////////////////////SYSTEM PREF METHODS/////////////////////
	@BeanEvent
	@Override
	protected void setVersion(int value) { this.setInt(PREFS_VERSION, value); }
	@Override
	protected int getVersion() { return getInt(PREFS_VERSION, 0); }
	@Override
	protected int getCurrentVersion() { return CURRENT_VERSION; }
	
	public LaunchOption getLaunchOption()
	{
		String opt = properties.getProperty(LAUNCH_OPTION, null);
		// An unrecognised name gives the default without storing it.
		if (opt != null)
			try { return LaunchOption.valueOf(opt); } catch (IllegalArgumentException e) {}
		
		return DEFAULT_LAUNCH_OPTION;
	}
	public BootMethod getBootMethod()
	{
		String opt = properties.getProperty(PTE_BOOT_METHOD, null);
		// Matches the enum constant name, case-sensitively, not the label. Unknown names fall
		// through to the derivation below.
		if (opt != null) try { return BootMethod.valueOf(opt); } catch (IllegalArgumentException e) {}
		
		// No valid boot method recorded: derive one and store it.
		BootMethod result;
		if (Platform.isWindows() && !AdminPrefs.getPrefs().getUseBootCD())
			result = BootMethod.AUTOMATIC;
		else if (Platform.isWindows()) result = BootMethod.CD;
		else result = BootMethod.FLASH_DRIVE;
		// The derived method is stored in memory only and reaches the file with the next flush.
		setBootMethod(result);
		return result;
	}
	
	/**
	 * Sets the user's default <tt>LaunchOption</tt>. 
	 */
	@BeanEvent
	public void setLaunchOption(LaunchOption option)
	{ properties.setProperty(LAUNCH_OPTION, option.name()); }
	/**
	 * Call this to set the user's default <tt>BootMethod</tt>.
	 * @see BootMethod
	 */
	@BeanEvent
	public void setBootMethod(BootMethod option)
	{ properties.setProperty(PTE_BOOT_METHOD, option.name()); }

	public boolean getRebootLater() { return getBoolean(REBOOT_LATER, DEFAULT_REBOOT); }
	@BeanEvent
	public void setRebootLater(boolean value)
	{ setBoolean(REBOOT_LATER, value); }
	
	
	public String getPTEAudioDevice()
	{ return properties.getProperty(PTE_AUDIO, ""); }
	/**
	 * An absent value reads as 0. Malformed text throws NumberFormatException.
	 */
	public double getPTEAudioCalibration()
	{ return Double.parseDouble(properties.getProperty(PTE_AUDIO_CALIBRATION, "0")); }
	
	public boolean getQuiet()
	{ return getBoolean(QUIET, false); }
	
	public int getPTEVolume()
	{ return getInt(PTE_VOLUME, DEFAULT_PTE_VOLUME); }
	public int getUSBDVolume() 
	{ return getInt(USBD_VOLUME, DEFAULT_EAV_VOLUME); }

	public String getPTEVersion() { return properties.getProperty(PTE_VERSION, NONE_RECORDED); }
	@BeanEvent
	public void setPTEVersion(String value) { properties.setProperty(PTE_VERSION, value); }

	/** Builtin "Last Backup" preference. */
	public Date getLastBackup() 
	{
		// The default applies only when no backup was recorded. An unparsable value gives the
		// epoch, Date(0).
		try { return fmtTime.parse(properties.getProperty("Last Backup", "2014-01-01 00:00:00.0")); } 
		catch (ParseException e) { logger.error("Could not parse last backup date.", e); return new Date(0); }
	}
	@BeanEvent
	public void setLastBackup(Date value) 
	{ properties.setProperty("Last Backup", fmtTime.format(value)); }
	
	public String getPTEResultsDate() { return properties.getProperty("PTEResultsDate", NONE_RECORDED); }
	public String getPTEResults() { return properties.getProperty("PTEResults", NONE_RECORDED); }
	@BeanEvent
	public void setPTEResults(String value) 
	{ 
		properties.setProperty("PTEResults", value); 
		// The date is stamped from the local clock at the moment the results are set, with a
		// two-digit year. It is kept as text, so the getter returns it unparsed.
		String dateTime = new SimpleDateFormat("MM/dd/yy HH:mm").format(Calendar.getInstance().getTime());
		properties.setProperty("PTEResultsDate", dateTime); 
	}
	
	public int getPTEStimuliWidth()
	{ return getInt(PTE_STIMULI_WIDTH, DEFAULT_PTE_STIMULI_WIDTH); }
	public int getUSBDStimuliWidth()
	{ return getInt(USBD_STIMULI_WIDTH, DEFAULT_EAV_STIMULI_WIDTH); }
	public int getPTEStimuliHeight()
	{ return getInt(PTE_STIMULI_HEIGHT, DEFAULT_PTE_STIMULI_HEIGHT); }
	public int getUSBDStimuliHeight()
	{ return getInt(USBD_STIMULI_HEIGHT, DEFAULT_EAV_STIMULI_HEIGHT); }
	

	@BeanEvent
	public void setPTEAudioDevice(String value)
	{ properties.setProperty(PTE_AUDIO, value); }
	@BeanEvent
	public void setPTEAudioCalibration(double value)
	{ properties.setProperty(PTE_AUDIO_CALIBRATION, Double.toString(value)); }
	@BeanEvent
	public void setQuiet(boolean value)
	{ setBoolean(QUIET, value); }
	/**
	 * Sets the sound volume for the PTE.
	 * @param value Valid range: 1 (low) to 10 (high).
	 */
	@BeanEvent
	public void setPTEVolume(int value)
	{ putRangeInt(PTE_VOLUME, value, 1, 10); }
	@BeanEvent
	public void setUSBDVolume(int value)
	{ putRangeInt(USBD_VOLUME, value, 1, 10); }

	/**
	 * Sets the <b>horizontal</b> stimuli size for the PTE.
	 * The range is limited to 10-300%. 
	 * @param value Percentage of screen width
	 */
	@BeanEvent
	public void setPTEStimuliWidth(int value)
	{ putRangeInt(PTE_STIMULI_WIDTH, value, 10, 300); }
	/** Sets the <b>horizontal</b> stimuli size for the EAV. @see #setPTEStimuliWidth(int) */
	@BeanEvent
	public void setUSBDStimuliWidth(int value)
	{ putRangeInt(USBD_STIMULI_WIDTH, value, 10, 300); }

	/**
	 * If not 100 (%), scales the PTE visual stimuli 
	 * (the little pictures) vertically by the given factor.
	 * @param value Valid range: 10-300.
	 */
	@BeanEvent
	public void setPTEStimuliHeight(int value)
	{ putRangeInt(PTE_STIMULI_HEIGHT, value, 10, 300); }
	@BeanEvent
	public void setUSBDStimuliHeight(int value)
	{ putRangeInt(USBD_STIMULI_HEIGHT, value, 10, 300); }

	/**
	 * The default of 10 ms lies inside the 1-100 range enforced by setCommDelay.
	 */
	public int getCommDelay() { return getInt(USBD_COMM_DELAY, 10); }
	/**
	 * Pause time between setting the EAV registers.
	 * @param delay Milliseconds between packets sent to the EAV; valid range: 1-100.
	 */
	@BeanEvent
	public void setCommDelay(int delay)
	{ putRangeInt(USBD_COMM_DELAY, delay, 1, 100); }

	/**
	 * Stored as a language tag, so setInstructionsLocale and this getter round-trip through
	 * toLanguageTag and forLanguageTag.
	 */
	public Locale getInstructionsLocale()
	{ return Locale.forLanguageTag(properties.getProperty(INSTRUCTIONS_LOCALE, "en")); }
	@BeanEvent
	public void setInstructionsLocale(Locale value)
	{ properties.setProperty(INSTRUCTIONS_LOCALE, value.toLanguageTag()); }

	
	public boolean getPDFReaderPrinting() 
	{ return getBoolean(PDF_READER_PRINTING, false); }
	@BeanEvent
	public void setPDFReaderPrinting(boolean value)
	{ setBoolean(PDF_READER_PRINTING, value); }

	/**
	 * No check on set: any string is stored and returned.
	 */
	public String getPaperSize() { return properties.getProperty(PAPER_SIZE, LETTER); }
	@BeanEvent
	public void setPaperSize(String value)
	{ properties.setProperty(PAPER_SIZE, value); }
	
	public boolean getOfflineOrdering() 
	{ return getBoolean(OFFLINE_ORDERING, false); }
	@BeanEvent
	public void setOfflineOrdering(boolean value)
	{ setBoolean(OFFLINE_ORDERING, value); }
	
	/**
	 * The default follows the current platform each time it is read, until a value is stored.
	 */
	public boolean getServiceEnabled()
	{ return getBoolean(SERVICE_ENABLED, Platform.isWindows()); }
	@BeanEvent
	public void setServiceEnabled(boolean value)
	{ setBoolean(SERVICE_ENABLED, value); }
	
	/**
	 * Empties the PTE calibration and removes the legacy UseBootCD setting.
	 */
	public void updatePrefsFor82()
	{
		this.setCalibration(PTE_CALIBRATION, new ArrayList<Double>());
		
		// The boot method is set at the first launch, in getBootMethod().
		this.properties.remove(USE_BOOT_CD);
		
		// Still needed, because setCalibration flushed before USE_BOOT_CD was removed.
		this.flush();
	}
	
	public int getInstructionsScreen() {
        // Defaults to the last screen, e.g. index 1 with two monitors. A stored index is returned
        // as is, even if the number of screens has changed since.
        GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		return getInt(INSTRUCTIONS_SCREEN, screens.length - 1); 
	}
	@BeanEvent
	public void setInstructionsScreen(int value) {
		GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		// The dialog only reports the problem: a screen past the last one is stored (the
		// instructions then use the last screen), a negative one is not.
		if (value < 0 || value >= screens.length)
			new ErrorDialog("Invalid screen selection. Must be 0 to " + (screens.length - 1));
		if (value >= 0)
			setInt(INSTRUCTIONS_SCREEN, value);
	}
	
	public int getWarmupSeconds() {
		return getInt(WARMUP_SECONDS, DEFAULT_WARMUP_SECONDS);
	}
	@BeanEvent
	public void setWarmupSeconds(int value) {
		setInt(WARMUP_SECONDS, value);
	}
	
	public List<Double> getCalibration(String id)
	{
		// Splitting an empty or absent value yields one empty string, not an empty array, so that
		// case is tested next. "1.0,2.5" gives [1.0, 2.5]. A non-numeric entry throws
		// NumberFormatException.
		String[] calStr = properties.getProperty(CALIBRATION + id, "").split(",");
		List<Double> calibration = new ArrayList<Double>();
		if (calStr.length == 1 && calStr[0].isEmpty()) return calibration;
		for (String num : calStr) calibration.add(Double.parseDouble(num));
		return calibration;
	}
	
	public boolean isCalibrationEmpty(String id)
	{
		// Same emptiness test as getCalibration, but without parsing, so a malformed entry does
		// not throw here.
		String[] calStr = properties.getProperty(CALIBRATION + id, "").split(",");
		if (calStr.length == 1 && calStr[0].isEmpty()) return true; 
		return false;
	}
	public void setCalibration(String id, List<Double> values)
	{
		// Unlike the other setters, this writes the file at once. Everything else changed in
		// memory so far is saved with it.
		properties.put(CALIBRATION + id, Prefs.commaString(values.toArray()));
		flush();
	}
	
	public boolean getSyncAnalog() {
		return getBoolean(SYNC_ANALOG, false);
	}
	@BeanEvent
	public void setSyncAnalog(boolean value) { 
		setBoolean(SYNC_ANALOG, value);
	}
	/**
	 * The default is the top of the range allowed by setSyncVdac.
	 */
	public int getSyncVdac() { 
		return getInt(SYNC_VDAC, 250);
	}
	@BeanEvent
	public void setSyncVdac(int value) { 
		putRangeInt(SYNC_VDAC, value, 0, 250);
	}

	public boolean getEEGIsolated() { return getBoolean(EEG_ISOLATED, false); }
	public int getEEGOutputVoltageLine() { return getInt(EEG_OUTPUT_VOLTAGE_LINE, 0); }
	public int getEEGdac() { return getInt(EEG_DAC, 250); }

	/** The time of the last successful automatic backup, or "None recorded". */
	public String getLastAutoBackup() { return properties.getProperty(LAST_AUTO_BACKUP, NONE_RECORDED); }
	/** The time of the last successful automatic backup, or the epoch when none was made. */
	public Date getLastAutoBackupDate()
	{
		try { return fmtTime.parse(properties.getProperty(LAST_AUTO_BACKUP, fmtTime.format(new Date(0)))); }
		catch (ParseException e) { logger.error("Could not parse last automatic backup date.", e); return new Date(0); }
	}
	/** Records a successful automatic backup now. */
	public void setLastAutoBackup()
	{
		properties.setProperty(LAST_AUTO_BACKUP, fmtTime.format(new Date()));
		properties.setProperty(LAST_AUTO_BACKUP_RESULTS, "Automatic backup succeeded");
	}
	public String getLastAutoBackupResults() { return properties.getProperty(LAST_AUTO_BACKUP_RESULTS, NONE_RECORDED); }
	/** Records a failed automatic backup now. */
	public void setAutoBackupError(String error)
	{ properties.setProperty(LAST_AUTO_BACKUP_RESULTS, fmtTime.format(new Date()) + " - " + error); }

	public String getLastUpload() { return properties.getProperty(LAST_UPLOAD, NONE_RECORDED); }
	public String getUploadResults() { return properties.getProperty(UPLOAD_RESULTS, NONE_RECORDED); }
	/** Records the result of a backup upload made now. */
	public void setUploadResults(String results)
	{
		properties.setProperty(LAST_UPLOAD, fmtTime.format(new Date()));
		properties.setProperty(UPLOAD_RESULTS, results);
	}
	public boolean getUploadBlind() { return getBoolean(UPLOAD_BLIND, false); }
	@BeanEvent
	public void setUploadBlind(boolean value) { setBoolean(UPLOAD_BLIND, value); }
	public boolean getUploadNormal() { return getBoolean(UPLOAD_NORMAL, false); }
	@BeanEvent
	public void setUploadNormal(boolean value) { setBoolean(UPLOAD_NORMAL, value); }

	/////////////////////////METHODS & CTOR/////////////////////////
    /**
     * MUST call this after changing contents of file!
     */
    public static void reloadPrefs() throws FileNotFoundException, IOException
    { try (FileInputStream in = new FileInputStream(location)) { it.properties.clear(); it.properties.load(in); } }

 	private SystemPrefs() 
 	{
 		this.properties = new Properties();
 		// If the file is missing, initFromAdminPrefs copies the legacy values. Its setCalibration
 		// calls flush, so the file exists on the next launch. On any other read error the store
 		// stays empty and every getter returns its default.
 		try (FileInputStream in = new FileInputStream(location))
 		{
 			properties.load(in);
 		} 
 		catch (FileNotFoundException e)
 		{ 
 			logger.warn("Couldn't find system prefs file; using legacy prefs.");
 			/* Transfer legacy prefs. */
 			initFromAdminPrefs();
 		} 
 		catch (IOException e) { logger.error("Couldn't read system prefs file; using defaults."); }
 	}
 	
 	/** (Re)set all prefs that have some legacy equivalent to those values which
 	 * are currently recorded in <tt>AdminPrefs.getPrefs()</tt> and Prefs.
 	 */
 	void initFromAdminPrefs()
 	{
 		AdminPrefs admin = AdminPrefs.getPrefs();
 		setLaunchOption(admin.getLaunchOption());
 		setRebootLater(admin.getRebootLater());
 		setQuiet(false);
 		
 		setPTEVolume(admin.getPTEVolume());
 		setPTEStimuliWidth(admin.getPTEStimuliWidth());
		setPTEStimuliHeight(admin.getPTEStimuliHeight());
 		setUSBDVolume(admin.getUSBDVolume());
 		setUSBDStimuliWidth(admin.getUSBDStimuliWidth());
 		setUSBDStimuliHeight(admin.getUSBDStimuliHeight());
 		setWarmupSeconds(admin.getWarmupSeconds());
 		
 		setCalibration(EAV_CALIBRATION, Prefs.getPrefs().getLastCalibration(EAV_CALIBRATION));
 		setCalibration(PTE_CALIBRATION, Prefs.getPrefs().getLastCalibration(PTE_CALIBRATION));
 	}
 	
 	public void flush() 
 	{
 		// Failures are only logged, and callers cannot tell whether the file was written.
 		new java.io.File(location).getParentFile().mkdirs();
 		try (FileOutputStream out = new FileOutputStream(location)) { properties.store(out, "TOVA System Preferences"); }
 		catch (FileNotFoundException e) { logger.error("Couldn't open system prefs file for writing!"); }
 		catch (IOException e) { logger.error("Couldn't write system prefs file!"); }
 	}
 	
 	/**
 	 * Writes the in-memory values, including changes not yet flushed, in XML rather than the
 	 * properties format.
 	 */
 	public void export(OutputStream os) throws IOException 
 	{ properties.storeToXML(os, "TOVA System Preferences"); }
 	
	public static SystemPrefs get() { return it; }
    /**
     * Static fields initialise in textual order, so this must stay below logger and location.
     * Declared earlier, the constructor would run while location is still null and the file could
     * not be opened.
     */
    private static SystemPrefs it = new SystemPrefs();
}
