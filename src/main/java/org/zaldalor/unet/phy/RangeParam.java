package org.zaldalor.unet.phy;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters of a ranging service.
 */
public enum RangeParam implements Parameter {

  /**
   * Smallest range accepted, in metres.
   */
  minRange,

  /**
   * Largest range accepted, in metres.
   */
  maxRange,

  /**
   * Time a clock offset to a node is used for one-way ranges, in seconds.
   */
  lifetime,

  /**
   * Number of bad ranges to a node ignored before its clock offset is dropped.
   */
  maxBadRangeCnt
}
