package com.beldevia.usbd;

/**
 * No device with the expected vendor and product id is attached, or its driver is missing. Not
 * retried by USBD.queue.
 */
public class USBDDeviceMissingException extends USBDException {
  public USBDDeviceMissingException(String message) {
    super(message);
  }

  public USBDDeviceMissingException(String message, Throwable cause) {
    super(message, cause);
  }
}
