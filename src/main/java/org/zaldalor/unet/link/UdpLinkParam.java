package org.zaldalor.unet.link;

import org.zaldalor.fjage.param.Parameter;

/**
 * Enum for UDP link parameters.
 */
public enum UdpLinkParam implements Parameter {

  /** Local UDP port to listen to. */
  port,

  /** UDP address used for broadcasting messages. */
  broadcastAddress,

  /** Optional timeout (in ms) after which the link is marked as failed, if no packet received (when monitoring). */
  monitorTimeout,

  /** Timeout (in ms) after which link tries to recover. */
  timeout,

  /** Max number of recovery attempts. */
  retries,

  /** If true, advertise self (so other UDP nodes can discover this node). */
  advertise
}
