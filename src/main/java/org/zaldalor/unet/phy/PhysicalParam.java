package org.zaldalor.unet.phy;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters of a physical layer service.
 */
public enum PhysicalParam implements Parameter {

  /**
   * Physical layer time, in microseconds (read-only).
   */
  time,

  /**
   * True while a frame is sent or received (read-only).
   */
  busy,

  /**
   * Reception enabled.
   */
  rxEnable,

  /**
   * Speed of sound, in m/s (read-only).
   */
  propagationSpeed,

  /**
   * Delay before a timestamped frame is sent, in seconds.
   */
  timestampedTxDelay,

  /**
   * Reference power level, in dB re 1 uPa.
   */
  refPowerLevel,

  /**
   * Highest power level, in dB re refPowerLevel.
   */
  maxPowerLevel,

  /**
   * Lowest power level, in dB re refPowerLevel.
   */
  minPowerLevel,

  /**
   * Preamble duration, in seconds.
   */
  preambleDuration
}
