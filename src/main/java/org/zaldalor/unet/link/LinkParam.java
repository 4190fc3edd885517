package org.zaldalor.unet.link;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters of a link.
 */
public enum LinkParam implements Parameter {

  /**
   * Data rate, in bits per second.
   */
  dataRate
}
