package org.zaldalor.unet.net;

import org.zaldalor.fjage.param.Parameter;

/**
 * Enum for routing protocol parameters.
 */
public enum RouterParam implements Parameter {

  /**
   * Automatically add direct one-hop path?
   */
  auto1hop,

  /**
   * Default next hop (link layer address).
   */
  defaultLink

}
