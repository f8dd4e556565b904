package com.beldevia.usbd;

public class USBDCRCException extends USBDRetryableException {
  /**
   * Retryable, so request() resends the command after flushing FIFOs.
   */
  public USBDCRCException(final long expected, final long got) {
    super("Warning: checksum not valid, expected " + expected +
        ", got " + got);
  }
}
