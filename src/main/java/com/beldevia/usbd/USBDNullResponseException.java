/*
 * A retryable device failure that carries no message, only its type.
 */
package com.beldevia.usbd;

public class USBDNullResponseException extends USBDRetryableException {
}
