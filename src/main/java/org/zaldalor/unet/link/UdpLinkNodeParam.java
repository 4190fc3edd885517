package org.zaldalor.unet.link;

import org.zaldalor.fjage.param.Parameter;

/**
 * Enum for UDP link node parameters.
 */
public enum UdpLinkNodeParam implements Parameter {

  /** INET address of node. */
  address,

  /** UDP port to use to communicate with node. */
  port
}
