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
}
