package com.beldevia.usbd;

/**
 * Base of the errors reported while talking to the USB device. The message is kept exactly as
 * given, because callers compare it.
 */
public class USBDException extends Exception {
  public USBDException() {
  }

  public USBDException(String message) {
    super(message);
  }

  public USBDException(String message, Throwable cause) {
    super(message, cause);
  }
}
