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
	 * Reads the drive's boot-preparation state.
	 * @param isStartup true when the program runs in startup mode; the service-based booter then
	 *        retries up to five times while the service cannot yet be reached. The serviceless
	 *        booter ignores it.
	 * @return PREPARED, NOT_PREPARED or PERMANENT_BOOT_MENU, or any other text (such as an error
	 *         message) when the state could not be read.
	 */
	public String getPreparedState(boolean isStartup);
}
