package org.zaldalor.unet.mac.maca;

/**
 * Enum for different types of MacaPDU which specifies the control packet type.
 *
 */
enum MacaPDUType {
  /**
   * Ready to Send control packet
   */
  RTS,
  /**
   * Clear to Send control packet
   */
  CTS,
  /**
   * Cancel packet used for canceling a previous reservation
   */
  Cancel,
  /**
   * EarlyAck packet used to notify initiator about data delivery as soon as
   * possible
   */
  EarlyAck,
  /**
   * Ack packet used to notify initiator about data delivery at the end of
   * channel reservation
   */
  Ack
}
