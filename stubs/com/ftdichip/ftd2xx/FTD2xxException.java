/*
 * Stand-in for the FTDI D2XX Java driver wrapper (com.ftdichip.ftd2xx), which no registry serves.
 * It stands for a machine with no FTDI device attached: Service.listDevices() returns none, and no
 * native library is loaded. Only the members the program calls are here.
 */
package com.ftdichip.ftd2xx;

import java.io.IOException;

public class FTD2xxException extends IOException {
  public FTD2xxException(String message) {
    super(message);
  }
}
