package com.beldevia.usbd;

/**
 * Exceptions having to do with microswitch updates go here.
 *
 */
public class USBDMicroswitchFirmwareUpdateException extends USBDException {

	/**
	 * Thrown for a bad image length, padding or CRC, and for a failed bootloader entry or ack.
	 */
	public USBDMicroswitchFirmwareUpdateException(String message, Throwable cause) {
		super(message, cause);
	}

	public USBDMicroswitchFirmwareUpdateException(String message) {
		super(message);
	}

}
