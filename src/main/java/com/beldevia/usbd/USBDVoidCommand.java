package com.beldevia.usbd;

import java.io.IOException;

/**
 * This class is an implementation of a USBDCommand which sends a command with its parameters
 * through USBD.request(String command, String parameters) and ignores the response list; the
 * sibling of USBDListRequest.
 */
public class USBDVoidCommand implements USBDCommand {
  private final String command;
  private final String parameters;

  /**
   * @param parameters CR LF terminated lines, or null for none.
   */
  public USBDVoidCommand(String command, String parameters) {
    this.command = command;
    this.parameters = parameters;
  }

  @Override
  public void run(USBD device) throws USBDException, IOException {
    device.request(command, parameters);
  }
}
