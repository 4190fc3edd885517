package org.zaldalor.unet.mac.maca;

/**
 * This enum holds the different types of timers being used by this MACA
 * implementation with their description
 */
enum MacaTimerType {
  /**
   * Timer timer is used for doing the back off after negative channel
   * reservation attempts (CTS timeout or non-responsive receiver)
   */
  BACKOFF,
  /**
   * Control timer is used by the receiving node to schedule the sending of the
   * upcoming CTS packet
   */
  CONTROL,
  /**
   * Channel reservation timer is used by both the sender and the receiver to
   * track the reservation period and release the channel when its over.
   */
  CHANNELRESERVATION,

  /**
   * This timer is used by the responding device when receiving a RTS packet.
   * After a certain amount of time this timer will expire.
   */
  ACCEPTREQ;
}
