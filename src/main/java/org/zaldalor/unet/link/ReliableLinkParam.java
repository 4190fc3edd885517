package org.zaldalor.unet.link;

import org.zaldalor.fjage.param.Parameter;

/**
 * Configurable parameters for a reliable link {@link Link} agent.
 *
 */
public enum ReliableLinkParam implements Parameter {

  /**
   * Maximum number of retransmissions for reliability (integer).
   */
  maxRetries,

  /**
   * Guard time between sending of reservation request and reserved transmission (time duration).
   */
  reservationGuardTime,

  /**
   * Maximum expected propagation delay in the network (time duration).
   */
  maxPropagationDelay,

  /**
   * Channel to be used for sending control (reservation, NACK/ACK, address resolution) messages.
   * The control channel does not need to be a reliable channel. Control messages are very short,
   * and in lossy channels, probability of successful transmission increases if multiple
   * transmissions are performed.
   */
  controlChannel,

  /**
   * Channel to be used for sending data (payload) messages.
   * The data channel should be a reliable channel (if that service is available).
   */
  dataChannel,

  /**
   * Set to true to use acknowledgements.
   */
  acks,

  /**
   * Request MAC protocol to use. Note that it may not be granted by the MAC agent, in which
   * case the default MAC protocol will be used for the transmission. When null, the default MAC
   * protocol will be used for the transmission.
   */
  mac,

  /**
   * Request physical channel to use. Note that it may not be granted by the PHY layer, in which
   * case the default physical channel will be used for the transmission. When null, the default
   * physical channel will be used for the transmission.
   */
  phy,
}
