package com.beldevia.usbd;

/**
 * Exception thrown when a command is not understood by the device.
 */
public class USBDBadCommandException extends USBDException {
  /**
   * Holds the rejected command text; request() rethrows it without retrying.
   */
  public USBDBadCommandException(final String cmd) {
    super(cmd);
  }
}
