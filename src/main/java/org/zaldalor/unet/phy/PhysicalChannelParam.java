package org.zaldalor.unet.phy;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters of a physical layer channel, indexed by frame type (0 for control, 1 for data).
 */
public enum PhysicalChannelParam implements Parameter {

  /**
   * Frame duration, in seconds (read-only).
   */
  frameDuration,

  /**
   * Data rate, in bits per second.
   */
  dataRate,

  /**
   * Frame length, in bytes.
   */
  frameLength,

  /**
   * Largest frame length, in bytes.
   */
  maxFrameLength,

  /**
   * Power level, in dB re refPowerLevel.
   */
  powerLevel,

  /**
   * Error detection (read-only).
   */
  errorDetection,

  /**
   * Forward error correction code (read-only).
   */
  fec,

  /**
   * Forward error correction codes available (read-only).
   */
  fecList
}
