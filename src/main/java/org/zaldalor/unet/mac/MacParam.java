package org.zaldalor.unet.mac;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters of a medium access control service.
 */
public enum MacParam implements Parameter {

  /**
   * True while the channel is reserved, by this node or by others (read-only).
   */
  channelBusy,

  /**
   * Largest payload of a reservation request, in bytes (read-only).
   */
  reservationPayloadSize,

  /**
   * Largest payload of an acknowledgement, in bytes (read-only).
   */
  ackPayloadSize,

  /**
   * Longest reservation, in seconds (read-only).
   */
  maxReservationDuration,

  /**
   * Recommended reservation duration, in seconds, or null if there is none (read-only).
   */
  recommendedReservationDuration
}
