package com.beldevia.usbd;

import java.io.IOException;

/**
 * Something to do with an open device whose reply is of no further interest.
 */
public interface USBDCommand {
  void run(USBD device) throws USBDException, IOException;
}
