package com.beldevia.usbd;

import java.io.IOException;
import java.util.Locale;

/**
 * The stimulus screens the device can show. Like the USBDCommands constants, each one sends its
 * own name, lower case with '_' as a space.
 */
public enum USBDScreenTypes implements USBDCommand {
  TOVA_LOGO_SCREEN_TYPE, BLANK_SCREEN_TYPE, ONE_SCREEN_TYPE, TWO_SCREEN_TYPE, THREE_SCREEN_TYPE, TVF_SCREEN_TYPE,
  TVN_SCREEN_TYPE, TVT_SCREEN_TYPE;

  @Override
  public void run(final USBD device) throws USBDException, IOException {
    device.request(name().toLowerCase(Locale.ENGLISH).replace('_', ' '), null);
  }
}
