package org.zaldalor.unet.transport;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters for the SW transport protocol.
 */
public enum SWTransportParam implements Parameter {

  /**
   * Renaming a constant changes the parameter name written into saved state scripts.
   */
  maxRetries,
  maxHops,
  timeoutPerHop,
  dsp,
  reportProgress

}
