package org.zaldalor.unet.sim;

/**
 * Reception defines the properties of a reception event, derived from a transmission event.
 *
 */
public interface Reception extends Transmission {

  /**
   * Gets the receiver location used for this reception.
   *
   * @return receiver location as (x,y,z) coordinates in meters
   */
  double[] getRxLocation();

  /**
   * Gets the range between the transmitter and the receiver for this reception.
   * The range affects the propagation delay of the transmission.
   *
   * @return range in meters
   */
  double getRange();

  /**
   * Gets the time at which the transmission is received by this receiver.
   * The time accounts for propagation delay and time taken to transmit
   * the bits.
   *
   * @return time in milliseconds relative to the simulation start time
   */
  long getRxTime();

  /**
   * Gets the transmitter address for the underlying transmission. The address is used in the `from` field of the received message.
   *
   * @return transmitter address
   */
  int getAddress();

  /**
   * Gets the reception scheme or receiver chain hash used by this reception.
   *
   * @return reception scheme hash, zero if unspecified
   */
  long getRxSchemeHash();
}
