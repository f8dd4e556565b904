package com.beldevia.usbd;

/**
 * This can (at least for now) be retried, just in the small case the
 * attached device got confused.
 *
 */
public class USBDUnexpectedResponseException extends USBDRetryableException {
    /**
     * Retryable because it extends USBDRetryableException. It carries only a message.
     */
    public USBDUnexpectedResponseException(String m) {
        super(m); 
    }
}
