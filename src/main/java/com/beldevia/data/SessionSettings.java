package com.beldevia.data;

/**
 * Default timing settings for individual sessions
 *
 */
public class SessionSettings
{
  public static final int DEFAULT_ISI_TIME = 2000;
  public static final int DEFAULT_ON_TIME = 200;
  public static final int DEFAULT_OFF_TIME = 300;
  /**
   * Milliseconds, as passed to Response.isAnticipatory.
   */
  public static final int DEFAULT_ANTICIPATORY_TIME = 150;
}
