/*
 * Stand-in for the FTDI D2XX Java driver wrapper (com.ftdichip.ftd2xx), which no registry serves.
 * It stands for a machine with no FTDI device attached: Service.listDevices() returns none, and no
 * native library is loaded. Only the members the program calls are here.
 */
package com.ftdichip.ftd2xx;

public final class Service {
  private Service() {
  }

  /**
   * Restricts the listing to devices with this vendor and product id; with no device attached there
   * is nothing to restrict.
   */
  public static void setVIDPID(int vid, int pid) throws FTD2xxException {
  }

  /**
   * The devices the driver sees: none, as no device is attached to this machine.
   */
  public static Device[] listDevices() throws FTD2xxException {
    return new Device[0];
  }
}
