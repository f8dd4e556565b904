package com.beldevia.usbd;

/**
 * <p>A retryable USBDException is something that would make is reasonable
 * to retry the communications with a device, as it is <b>possibly</b>
 * something that would cause the device to suddently start actually
 * behaving as before.
 *
 * <p>...hey, who knows, right?
 */
public abstract class USBDRetryableException extends USBDException {
    /**
     * Abstract, so it is only ever thrown as a subclass. Any message is passed to USBDException.
     */
    public USBDRetryableException() {}
    public USBDRetryableException(String err) {
	super(err);
    }
}
