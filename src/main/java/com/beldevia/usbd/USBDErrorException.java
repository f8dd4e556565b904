package com.beldevia.usbd;

/**
 * An error reported by the device; because it extends USBDRetryableException, it can be handled as
 * retryable.
 */
public class USBDErrorException extends USBDRetryableException
{
	public USBDErrorException(String s) {
		super(s);
	}

	/**
	 * An "Error: (code) - \"message\"" line from the device; the text keeps both.
	 */
	public USBDErrorException(int code, String s) {
		super("(" + code + ") " + s);
	}
}
