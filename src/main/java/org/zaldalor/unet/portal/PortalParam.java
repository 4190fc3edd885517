package org.zaldalor.unet.portal;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters for the portal protocol.
 */
public enum PortalParam implements Parameter {

  /**
   * Renaming a constant changes the parameter name written into saved state scripts.
   */
  peer,
  protocol,
  reliability,
  dsp,
  priority,
  timeout,
  delimiters

}
