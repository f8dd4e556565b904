package com.beldevia.usbd;

import java.io.IOException;

/**
 * A request to an open device that gives back a result of type R.
 */
public interface USBDRequest<R> {
  R run(USBD device) throws USBDException, IOException;
}
