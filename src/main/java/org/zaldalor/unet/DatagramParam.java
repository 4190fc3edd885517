package org.zaldalor.unet;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters of a datagram service.
 */
public enum DatagramParam implements Parameter {

  /**
   * Largest datagram, in bytes.
   */
  MTU,

  /**
   * Largest datagram sent in one piece, in bytes.
   */
  RTU
}
