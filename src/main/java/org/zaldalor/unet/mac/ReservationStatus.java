package org.zaldalor.unet.mac;

/**
 * Status of a channel reservation, as given by a {@link ReservationStatusNtf}.
 */
public enum ReservationStatus {

  /**
   * A peer asks this node for a reservation.
   */
  REQUEST,

  /**
   * The reservation starts.
   */
  START,

  /**
   * The reservation ends.
   */
  END,

  /**
   * The reservation was cancelled.
   */
  CANCEL,

  /**
   * The reservation could not be made.
   */
  FAILURE
}
