/*
 * Holds one test's launch choices, copied from the system preferences when the object is built and
 * then tracked for edits. Every setter except setChanged also marks the settings as changed, so
 * isChanged tells whether any of those setters has run since construction or since the last
 * setChanged(false).
 */
package com.beldevia.data;

/**
 * Launch settings for a test. Property change events for the setters are
 * fired by {@link BeanEventAspect}.
 */
public class LaunchSettings extends BoundBean {
	private SystemPrefs.LaunchOption launchOption;
	private SystemPrefs.BootMethod bootMethod;
	private boolean rebootLater;
	private boolean noInstructionAudio;
	private java.util.Locale instructionsLocale;
	/**
	 * Each value setter sets this even when the new value equals the old one, so it records that a
	 * setter was called, not that a value really differs; only setChanged clears it.
	 */
	private boolean changedFromDefaults;
	
	/**
	 * Instantiates a new {@code LaunchSettings} object initialized with the default
	 * settings stored in the system preferences.
	 */
	public LaunchSettings() {
		// The constructor assigns the fields directly rather than through the setters, so loading
		// the defaults does not count as a change.
		final SystemPrefs prefs = SystemPrefs.get();
		launchOption = prefs.getLaunchOption();
		bootMethod = prefs.getBootMethod();
		rebootLater = prefs.getRebootLater();
		noInstructionAudio = prefs.getQuiet();
		instructionsLocale = prefs.getInstructionsLocale();
		changedFromDefaults = false;
	}
	
	public SystemPrefs.LaunchOption getLaunchOption() {
		return launchOption;
	}
	public void setLaunchOption(SystemPrefs.LaunchOption launchOption) {
		this.launchOption = launchOption;
		changedFromDefaults = true;
	}
	/**
	 * Each boot-method test compares against a single enum constant, so at most one of the four is
	 * true, and all are false when bootMethod is null.
	 */
	public boolean isAutomatic() {
		return bootMethod == SystemPrefs.BootMethod.AUTOMATIC;
	}
	public boolean isBootCD() {
		return bootMethod == SystemPrefs.BootMethod.CD;
	}
	public boolean isBootFlashDrive() {
		return bootMethod == SystemPrefs.BootMethod.FLASH_DRIVE;
	}
	public boolean isBootMenu() {
		return bootMethod == SystemPrefs.BootMethod.BOOT_MENU;
	}
	public SystemPrefs.BootMethod getBootMethod() {
		return bootMethod;
	}
	public void setBootMethod(SystemPrefs.BootMethod bootMethod) {
		this.bootMethod = bootMethod;
		changedFromDefaults = true;
	}
	public boolean isRebootLater() {
		return rebootLater;
	}
	public void setRebootLater(boolean rebootLater) {
		this.rebootLater = rebootLater;
		changedFromDefaults = true;
	}
	public boolean isQuiet() {
		return noInstructionAudio;
	}
	public void setQuiet(boolean quiet) {
		this.noInstructionAudio = quiet;
		changedFromDefaults = true;
	}
	public java.util.Locale getInstructionsLocale() {
		return instructionsLocale;
	}
	public void setInstructionsLocale(java.util.Locale instructionsLocale) {
		this.instructionsLocale = instructionsLocale;
		changedFromDefaults = true;
	}
	public boolean isChanged() {
		return changedFromDefaults;
	}
	public void setChanged(boolean changed) {
		this.changedFromDefaults = changed;
	}
}
