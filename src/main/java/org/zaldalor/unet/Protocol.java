/*
 * Holds integer protocol numbers: the built-in protocols take 0 through 10, USER is 32 and MAX is
 * 63.
 */
package org.zaldalor.unet;

/**
 * Predefined protocols in the UnetStack modem.
 * 
 */
public class Protocol {

  // default protocols
  public static final int DATA             =  0;
  public static final int RANGING          =  1;
  public static final int LINK             =  2;
  public static final int REMOTE           =  3;
  public static final int MAC              =  4;
  public static final int ROUTING          =  5;
  public static final int TRANSPORT        =  6;
  public static final int ROUTE_MAINTENANCE=  7;
  public static final int WORMHOLE         =  8;
  public static final int LINK2            =  9;
  public static final int C3               = 10;
  /**
   * No constant here uses the numbers 11 to 31.
   */
  public static final int USER             = 32;
  public static final int MAX              = 63;
}
