package org.zaldalor.unet.remote;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters for the remote controller.
 */
public enum RemoteControlParam implements Parameter {

  /**
   * Renaming a constant changes the parameter name written into saved state scripts.
   */
  dsp,
  shell,
  groovy,
  cwd,
  reliability,
  enable

}
