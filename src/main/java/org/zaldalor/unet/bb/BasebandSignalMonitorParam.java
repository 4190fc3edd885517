package org.zaldalor.unet.bb;

import org.zaldalor.fjage.param.Parameter;

/**
 * Configurable parameters for a baseband signal monitoring agent.
 *
 */
public enum BasebandSignalMonitorParam implements Parameter {

  /**
   * Enable/disable baseband signal logging (boolean).
   */
  enable,

}
