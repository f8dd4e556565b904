package com.beldevia.util;

/**
 * Ways of making the system boot to the PTE. The string constants are replies a PREPARED query can
 * return; ServiceBooter compares them against that response.
 */
public interface PTEBooter {

  static final String SUCCESSFUL = "DONE";
  static final String PREPARED = "TRUE";
  static final String NOT_PREPARED = "FALSE";
  static final String PERMANENT_BOOT_MENU = "PERMANENTLY";

  boolean prepare();

  boolean cleanUp();

  boolean setupBootMenu();

  void reboot();

  /**
   * Get whether the system has been prepared for booting to the PTE, according to
   * settings for the boot method.
   * 
   * @return Whether the system has been prepared in such a fashion that it will boot to the PTE.
   */
  boolean isPrepared();

  /**
   * Get whether the system has a permanent boot menu setup for choosing the PTE.
   * 
   * @return Whether a permanent boot menu has been setup already.
   */
  boolean isPermanent();

  String getPreparedState();

}
