package com.beldevia.util;

/**
 * Defines the commands for a drive to boot into PTE Testing mode.
 * 
 */
public interface PTEBooter {
	/**
	 * Fixed strings that implementations and callers compare against. Changing a value changes
	 * what every implementation reports or expects.
	 */
	String SUCCESSFUL = "DONE";
	String PREPARED = "TRUE";
	String NOT_PREPARED = "FALSE";
	String PERMANENT_BOOT_MENU = "PERMANENTLY";

	/**
	 * Prepares the drive to boot into PTE Testing mode.
	 */
	public boolean prepare();

	/**
	 * Cleans up the effects of prepare().
	 */
	public boolean cleanUp();
	
	/**
	 * Sets up the boot menu.
	 */
	public boolean setupBootMenu();

	/**
	 * Reboots the machine.
	 */
	public void reboot();

	/**
	 * @return true if the drive has been prepared for PTE Testing.
	 */
	public boolean isPrepared();

	/**
	 * @return true if the drive is prepared permanently.
	 */
	public boolean isPermanent();
	
	/**
	 * Translates a boolean value for "prepared" into its string form.
	 */
	public String getPreparedState(boolean prepared);
}
