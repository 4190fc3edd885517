package org.zaldalor.unet;

/**
 * Message/event priority levels in the UnetStack modem.
 * 
 *
 */
public enum Priority {
  /**
   * Constants in declaration order, so HIGH has the smallest ordinal and LOW the largest.
   */
  HIGH, NORMAL, LOW
}
