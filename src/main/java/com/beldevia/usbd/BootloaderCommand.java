package com.beldevia.usbd;

/**
 * Marker interface for commands that can be sent to the device while in
 * "bootloader" mode.
 */
public interface BootloaderCommand {
	
}
