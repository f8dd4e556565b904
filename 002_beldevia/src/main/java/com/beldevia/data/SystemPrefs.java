/*
 * Keeps machine-wide settings as strings in one Properties object, loaded from a file under the
 * shared path when the single static instance is created. If that file is missing, values are
 * seeded from the legacy admin prefs and the last calibrations. Typed getters convert the stored
 * strings and return a default when a key is absent, and several setters clamp numbers to a range.
 * Setters change only memory until flush() rewrites the whole file, except setCalibration, which
 * flushes at once. export() writes the same properties as XML to a caller's stream.
 */
package com.beldevia.data;

import com.beldevia.ui.ErrorDialog;
import com.beldevia.util.Platform;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import org.apache.log4j.Logger;

public class SystemPrefs extends AbstractPrefs {

	/**
	 * On a Mac this returns true, so getBootMethod's fallback there picks CD unless UseBootCD has
	 * been stored as false.
	 */
	public static boolean getDefaultBootCDOption() {
	    return Platform.isMac();
	}
	
	@Override
	public void clearPrefs() throws BackingStoreException {
	    // With the Version key gone, getVersion() returns 0, which differs from CURRENT_VERSION 1,
	    // so the early return below is skipped and the defaults are written and flushed.
	    properties.clear();
	    writeDefaultPrefs(this);
	}
	
	/**
	 * The argument must be a SystemPrefs because it is cast before flushing; when its stored
	 * version already equals the current one, nothing is written.
	 */
	public static void writeDefaultPrefs(AbstractPrefs absPrefs) {
	    if(absPrefs.getVersion() == absPrefs.getCurrentVersion())
	        return;
        
	    AbstractPrefs.writeDefaultPrefs(absPrefs);
	    ((SystemPrefs) absPrefs).flush();
	}
	
	private void setInt(String key, int value) {
		properties.setProperty(key, Integer.toString(value));
	}

	private int getInt(String key, int def) {
		// A missing key falls back to the default's string form; a stored non-numeric value throws
		// NumberFormatException instead of falling back.
		return Integer.parseInt(properties.getProperty(key, Integer.toString(def)));
	}
	
	/** Restrict values to a certain range */
	private void putRangeInt(String key, int value, int lo, int hi) {
		// For example, with lo 1 and hi 10, an input of 15 becomes min(10, max(1, 15)) = 10, and
		// an input of 0 becomes 1.
		setInt(key, Math.min(hi, Math.max(lo, value)));
	}
	
	private void setBoolean(String key, boolean value) {
		properties.setProperty(key, Boolean.toString(value));
	}
	
	private boolean getBoolean(String key, boolean def) {
		// Any stored text other than "true" (in any case) reads as false, even when the default is
		// true.
		return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(def)));
	}
	
	/**
	 * Static fields initialize in textual order, so this field and location must stay above the
	 * static instance, whose constructor uses both.
	 */
	private static final Logger logger = Logger.getLogger(SystemPrefs.class);

	/** Location of the properties file */
	private static String location = Platform.getSharedTOVAPath() + "system.properties"; //$NON-NLS-1$
	
	/**
	 * This is the only copy of the settings in memory; every getter reads it and every setter
	 * writes to it.
	 */
	private Properties properties = new Properties();
	
	// Version number of this Preferences class.
	private static int CURRENT_VERSION = 1;
	@bean
	@setMethod protected void setVersion(int value) {setInt(PREFS_VERSION, value);}
	/**
	 * The result is 0 for a fresh or cleared store, which never equals CURRENT_VERSION.
	 */
	@getMethod protected int getVersion() {return getInt(PREFS_VERSION, 0);}
	@getMethod protected int getCurrentVersion() { return CURRENT_VERSION; }

	// Properties:
	private static String PREFS_VERSION = "Version"; //$NON-NLS-1$
	private static final String LAUNCH_OPTION = "LaunchOption"; //$NON-NLS-1$
	private static final String PTE_BOOT_METHOD = "PTEBootMethod"; //$NON-NLS-1$
	private static final String USE_BOOT_CD = "UseBootCD"; //$NON-NLS-1$
	private static final String REBOOT_LATER = "RebootLater"; //$NON-NLS-1$
	private static final String WARMUP_SECONDS = "WarmupInSeconds"; //$NON-NLS-1$
	private static final String INSTRUCTIONS_SCREEN = "InstructionsScreen"; //$NON-NLS-1$
	private static final String OFFLINE_ORDERING = "OfflineOrdering"; //$NON-NLS-1$
	private static final String PTE_AUDIO = "PTEAudio"; //$NON-NLS-1$
	private static final String QUIET = "Quiet"; //$NON-NLS-1$
	private static final String PTE_VERSION = "PTEVersion"; //$NON-NLS-1$

	private static final String PTE_VOLUME = "PTEVolume"; //$NON-NLS-1$
	private static final String PTE_STIMULI_WIDTH = "PTEStimuliWidth"; //$NON-NLS-1$
	private static final String PTE_STIMULI_HEIGHT = "PTEStimuliHeight"; //$NON-NLS-1$
	
	// USBD is the older name of the EAV; the property keys use the EAV name:
	private static final String USBD_VOLUME = "EAVVolume"; //$NON-NLS-1$
	private static final String USBD_STIMULI_WIDTH = "EAVStimuliWidth"; //$NON-NLS-1$
	private static final String USBD_STIMULI_HEIGHT = "EAVStimuliHeight"; //$NON-NLS-1$
	
	/**
	 * This is a key prefix joined to EAV_CALIBRATION or PTE_CALIBRATION, giving the keys
	 * CalibrationEAV and CalibrationPTE.
	 */
	public final static String CALIBRATION = "Calibration"; //$NON-NLS-1$
	public final static String EAV_CALIBRATION = "EAV";
	public final static String PTE_CALIBRATION = "PTE";

	public final static String PDF_READER_PRINTING = "PDFReaderPrinting"; //$NON-NLS-1$

	public final static String SYNC_ANALOG = "SyncAnalog"; //$NON-NLS-1$
	public final static String SYNC_VDAC = "SyncVdac"; //$NON-NLS-1$

	/** Defaults */
	public final static int DEFAULT_PTE_VOLUME = 8;
	public final static int DEFAULT_EAV_VOLUME = 10;
	public static final int DEFAULT_EAV_STIMULI_HEIGHT = 100, DEFAULT_PTE_STIMULI_HEIGHT = 100;
	public static final int DEFAULT_EAV_STIMULI_WIDTH = 100, DEFAULT_PTE_STIMULI_WIDTH = 100;
	public static final boolean DEFAULT_REBOOT = false;
	public static final LaunchOption DEFAULT_LAUNCH_OPTION = LaunchOption.EAV;
	public static final int DEFAULT_WARMUP_SECONDS = 0;

	public enum LaunchOption {PTE, EAV };
	public enum BootMethod {
		/**
		 * Each constant pairs a display label with a KeyEvent key code used as its mnemonic.
		 */
		AUTOMATIC("Automatic (default)", KeyEvent.VK_T), 
		CD("Use boot CD", KeyEvent.VK_B),
		FLASH_DRIVE("Use flash drive", KeyEvent.VK_F);
		
		private String label;
		private int mnemonic;
		
		private BootMethod(String label, int mnemonic) {
			this.label = label;
			this.mnemonic = mnemonic;
		}
		
		public String getLabel() {
			return this.label;
		}
		
		public int getMnemonic() {
			return this.mnemonic;
		}
		
		/**
		 * Get this values array, except filter out the automatic option if this is not a Windows system.
		 */
		public static ArrayList<BootMethod> getValuesList() {
			// On Windows the list holds all three constants in declaration order; elsewhere it
			// holds only CD and FLASH_DRIVE.
			ArrayList<BootMethod> ret = new ArrayList<BootMethod>();
			for(BootMethod b: values()) {
				if(!Platform.isWindows() && b.equals(BootMethod.AUTOMATIC))
					continue;
				ret.add(b);
			}
			return ret;
		}
	};

	@bean
	@getMethod public LaunchOption getLaunchOption() {
		// A missing value, or a name that case-sensitive valueOf rejects, yields EAV, and nothing
		// is written back.
		String s = properties.getProperty(LAUNCH_OPTION, null);
		if (s != null) {
			try {
				return LaunchOption.valueOf(s);
			} catch (IllegalArgumentException e) { }
		}
		return DEFAULT_LAUNCH_OPTION;
	}
	
	@bean
	@getMethod public BootMethod getBootMethod() {
		String s = properties.getProperty(PTE_BOOT_METHOD, null);
		if(s != null) {
			try {
				return BootMethod.valueOf(s);
			} catch(IllegalArgumentException f) { }
		}
		// Unlike getLaunchOption, a missing or invalid value is derived and stored here. For
		// example, Windows with UseBootCD false gives AUTOMATIC, and a Mac with no UseBootCD key
		// gives CD.
		BootMethod b;
		if(Platform.isWindows() && !getUseBootCD())
			b = BootMethod.AUTOMATIC;
		else
			b = BootMethod.CD;
		// Storing the derived value makes later calls return it even if the platform test would
		// change; it reaches disk only on the next flush.
		setBootMethod(b);
		return b;
	}
	
	@bean
	@setMethod public void setLaunchOption(LaunchOption option) {properties.setProperty(LAUNCH_OPTION, option.name());}
	
	@bean
	@setMethod public void setBootMethod(BootMethod option) {properties.setProperty(PTE_BOOT_METHOD, option.name());}
	
	/**
	 * Only the boot-method fallback reads this value, and only initFromAdminPrefs writes it.
	 */
	@bean
	@getMethod private boolean getUseBootCD() {return getBoolean(USE_BOOT_CD, getDefaultBootCDOption());}
	@bean
	@setMethod private void setUseBootCD(boolean value) {setBoolean(USE_BOOT_CD, value);}
	
	@bean
	@getMethod public boolean getRebootLater() {return getBoolean(REBOOT_LATER, DEFAULT_REBOOT);}
	@bean
	@setMethod public void setRebootLater(boolean b) {setBoolean(REBOOT_LATER, b);}

	@bean
	@getMethod public String getPTEAudioDevice() {return properties.getProperty(PTE_AUDIO, "");}
	@bean
	@getMethod public boolean getQuiet() {return getBoolean(QUIET, false);}
	@bean
	@getMethod public int getPTEVolume() {return getInt(PTE_VOLUME, DEFAULT_PTE_VOLUME);}
	@bean
	@getMethod public int getUSBDVolume() {return getInt(USBD_VOLUME, DEFAULT_EAV_VOLUME);}

	@bean
	@getMethod public String getPTEVersion() {return properties.getProperty(PTE_VERSION, "None recorded");} 

	@bean
	@getMethod public int getPTEStimuliWidth() {return getInt(PTE_STIMULI_WIDTH, DEFAULT_PTE_STIMULI_WIDTH);}
	@bean
	@getMethod public int getUSBDStimuliWidth() {return getInt(USBD_STIMULI_WIDTH, DEFAULT_EAV_STIMULI_WIDTH);}
	@bean
	@getMethod public int getPTEStimuliHeight() {return getInt(PTE_STIMULI_HEIGHT, DEFAULT_PTE_STIMULI_HEIGHT);}
	@bean
	@getMethod public int getUSBDStimuliHeight() {return getInt(USBD_STIMULI_HEIGHT, DEFAULT_EAV_STIMULI_HEIGHT);}

	@bean
	@setMethod public void setPTEAudioDevice(String s) {properties.setProperty(PTE_AUDIO, s);}
	@bean
	@setMethod public void setQuiet(boolean q) {setBoolean(QUIET, q);}
	/**
	 * Both volume setters clamp to 1..10, so the defaults 8 and 10 lie inside the range.
	 */
	@bean
	@setMethod public void setPTEVolume(int vol) {putRangeInt(PTE_VOLUME, vol, 1, 10);}
	@bean
	@setMethod public void setUSBDVolume(int vol) {putRangeInt(USBD_VOLUME, vol, 1, 10);}
	@bean
	@setMethod public void setPTEVersion(String version) {properties.setProperty(PTE_VERSION, version);} 

	/**
	 * All four stimulus setters clamp to 10..300, for example 5 is stored as 10 and 500 as 300.
	 */
	@bean
	@setMethod public void setPTEStimuliWidth(int width) {putRangeInt(PTE_STIMULI_WIDTH, width, 10, 300);}
	@bean
	@setMethod public void setUSBDStimuliWidth(int width) {putRangeInt(USBD_STIMULI_WIDTH, width, 10, 300);}
	@bean
	@setMethod public void setPTEStimuliHeight(int height) {putRangeInt(PTE_STIMULI_HEIGHT, height, 10, 300);}
	@bean
	@setMethod public void setUSBDStimuliHeight(int height) {putRangeInt(USBD_STIMULI_HEIGHT, height, 10, 300);}

	@bean
	@getMethod public boolean getPDFReaderPrinting() {return getBoolean(PDF_READER_PRINTING, false);}
	@bean
	@setMethod public void setPDFReaderPrinting(boolean b) {setBoolean(PDF_READER_PRINTING, b);}

	@bean
	@getMethod public boolean getOfflineOrdering() {return getBoolean(OFFLINE_ORDERING, false);}
	@bean
	@setMethod public void setOfflineOrdering(boolean b) {setBoolean(OFFLINE_ORDERING, b);}
			
	@bean
	@getMethod public int getInstructionsScreen() {
		GraphicsDevice[] list = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		// The default is the last screen index and follows the current monitor count: 1 with two
		// monitors, 0 with one.
		return getInt(INSTRUCTIONS_SCREEN, list.length - 1);
	}
	@bean
	@setMethod public void setInstructionsScreen(int screen) {
		GraphicsDevice[] list = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		// With two screens, 2 raises the dialog and is still stored, while -1 raises it and is
		// not.
		if(screen < 0 || screen >= list.length)
			new ErrorDialog("Invalid screen selection. Must be 0 to " + (list.length - 1)); //$NON-NLS-1$
		// A screen past the last one is kept (the instructions then use the last screen); a
		// negative one is not.
		if(screen >= 0)
			setInt(INSTRUCTIONS_SCREEN, screen);
	}
		
	@bean
	@getMethod public int getWarmupSeconds() { return getInt(WARMUP_SECONDS, DEFAULT_WARMUP_SECONDS); }
	@bean
	@setMethod public void setWarmupSeconds(int seconds) {
		// Unlike the other numeric setters, this one applies no clamp, so any int, negative
		// included, is stored.
		setInt(WARMUP_SECONDS, seconds);
	}
	
	/**
	 * Get the calibration for the PTE or EAV.
	 * @param system Either "EAV" or "PTE".
	 */
	public List<Double> getCalibration(String system) {
		String s = properties.getProperty(CALIBRATION + system, ""); //$NON-NLS-1$
		// A missing key gives "", which splits into one empty element and is returned as an empty
		// list. "1.5,2.0" gives [1.5, 2.0], and split drops a trailing empty piece, so "1.5,2.0,"
		// gives the same list.
		String[] sArray = s.split(","); //$NON-NLS-1$
		List<Double> ret = new ArrayList<Double>();
		if(sArray.length == 1 && sArray[0].isEmpty())	// No calibration
			return ret;
		// An empty piece inside the list, as in "1,,2", makes parseDouble throw.
		for(String i : sArray)
			ret.add(Double.parseDouble(i));
		return ret;
	}
	
	/**
	 * Determines whether the calibration for the specified system is empty
	 * @param system Either "EAV" or "PTE".
	 */
	public boolean isCalibrationEmpty(String system){
		String calibrationString = properties.getProperty(CALIBRATION + system, ""); //$NON-NLS-1$
		String[] calibrationStringArray = calibrationString.split(","); //$NON-NLS-1$
		// This applies the same emptiness test as getCalibration but parses no numbers, so it
		// cannot throw on a malformed entry.
		if( (calibrationStringArray.length == 1) && (calibrationStringArray[0].isEmpty()) )
			return true;
		else
			return false;
	}
	
	public void setCalibration(String system, List<Double> values) {
		// This is the only setter that writes to disk itself; other changes wait for an explicit
		// flush().
		properties.put(CALIBRATION + system, Prefs.commaString(values.toArray()));
		flush();
	}

	@bean
	@getMethod public boolean getSyncAnalog() {return getBoolean(SYNC_ANALOG, false);}
	@bean
	@setMethod public void setSyncAnalog(boolean value) {setBoolean(SYNC_ANALOG, value);}
	@bean
	@getMethod public int getSyncVdac() {return getInt(SYNC_VDAC, 250);}
	/**
	 * The default of 250 is also the upper end of the 0..250 clamp.
	 */
	@bean
	@setMethod public void setSyncVdac(int value) {putRangeInt(SYNC_VDAC, value, 0, 250);}

	// A single global instance
	private static SystemPrefs it = new SystemPrefs();
	
	/**
	 * Create a new Preferences instance based on the values
	 * in the file at location.
	 */
	private SystemPrefs() {
		try {
			FileInputStream in = new FileInputStream(location);
			try {
				// On a read error the properties stay empty or partly loaded, and each getter then
				// returns its default.
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			logger.warn("Couldn't find system prefs file; using legacy prefs.");
			// Seeding also creates the file, because the setCalibration calls in
			// initFromAdminPrefs flush.
			initFromAdminPrefs();
		} catch (IOException e) {
			logger.error("Couldn't read system prefs file; using defaults.");
			
		}
	}

	/**
	 * If SystemPrefs doesn't exist yet, we want to create it from our best guess as to starting settings.
	 * The settings are taken from the legacy admin prefs.
	 */
	void initFromAdminPrefs() {
		// Legacy values go through the same setters, so range clamps apply to them; Quiet is
		// always seeded as false.
		AdminPrefs ap = AdminPrefs.getPrefs();
		setLaunchOption(ap.getLaunchOption());
		setUseBootCD(ap.getUseBootCD());
		setRebootLater(ap.getRebootLater());
		setQuiet(false);
		
		setPTEVolume(ap.getPTEVolume());
		setPTEStimuliWidth(ap.getPTEStimuliWidth());
		setPTEStimuliHeight(ap.getPTEStimuliHeight());
		setUSBDVolume(ap.getUSBDVolume());
		setUSBDStimuliWidth(ap.getUSBDStimuliWidth());
		setUSBDStimuliHeight(ap.getUSBDStimuliHeight());
		
		setWarmupSeconds(ap.getWarmupSeconds());
		
		// The calibrations are set last because each call flushes, and the second flush writes
		// every value seeded above.
		setCalibration(EAV_CALIBRATION, Prefs.getPrefs().getLastCalibration(EAV_CALIBRATION));
		setCalibration(PTE_CALIBRATION, Prefs.getPrefs().getLastCalibration(PTE_CALIBRATION));
	}
	
	public void flush() {
		try {
			// Opening the stream truncates the file, and store then rewrites every property under
			// the header comment.
			FileOutputStream out = new FileOutputStream(location);
			try {
				properties.store(out, "TOVA System Preferences");
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			// Failures are logged, not thrown, so a caller cannot tell whether the save succeeded.
			logger.error("Couldn't open system prefs file for writing!");
		} catch (IOException e) {
			logger.error("Couldn't write system prefs file!");
		}
	}

	public void export(OutputStream os) throws IOException {
		// Unlike flush(), this method lets I/O errors reach the caller.
		properties.storeToXML(os, "TOVA System Preferences");
	}
	
	/** Get the only instance of SystemPrefs */
	public static SystemPrefs get() {
		// The instance is built once during class initialization, so the file is read only once;
		// later edits to it are not reloaded.
		return it;
	}
}
