package com.beldevia.usbd;

public class USBDCRCException extends USBDRetryableException {
  /**
   * Retryable, so request() resends the command after flushing FIFOs.
   */
  public USBDCRCException(final long expected, final long got) {
    super("Warning: checksum not valid, expected " + expected +
        ", got " + got);
  }

  /**
   * @param sent the checksum as the device gave it, before parsing
   */
  public USBDCRCException(final String sent, final long expected, final long got) {
    super("Warning: checksum not valid, expected " + sent + " (" + expected + "), got " + got);
  }
}
