package com.beldevia.usbd;

/**
 * Exception thrown when the current firmware image cannot be run.
 */
public class USBDBadFirmwareException extends USBDErrorException {
  /**
   * Raised when the firmware check command returns any device error.
   */
  public USBDBadFirmwareException() {
    super("Cannot run current firmware image.");
  }
}
