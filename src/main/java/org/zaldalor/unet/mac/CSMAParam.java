package org.zaldalor.unet.mac;

import org.zaldalor.fjage.param.Parameter;

/**
 * Enum for CSMA MAC protocol parameters.
 */
public enum CSMAParam implements Parameter {

  /** Minimum (min) and maximum (max) random backoff in ms. */
  minBackoff, maxBackoff,

  /** Number of pending reservations when DATAREQ is sent. */
  reservationsPending,

  /** Default PHY layer agent. */
  phy

}
