package org.zaldalor.unet.portal;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters for the UDP portal protocol.
 */
public enum UdpPortalParam implements Parameter {

  /**
   * Renaming a constant changes the parameter name written into saved state scripts.
   */
  port,
  clientIP,
  clientPort,
  peer,
  protocol,
  reliability,
  dsp,
  priority

}
