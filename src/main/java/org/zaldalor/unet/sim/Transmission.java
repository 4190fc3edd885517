package org.zaldalor.unet.sim;

/**
 * Details of a transmission at the physical layer.
 */
public interface Transmission {

  /**
   * Returns unique ID of the transmission.
   *
   * @return unique ID of transmission.
   */
  public String getID();

  /**
   * Returns destination modem address.
   *
   * @return destination node address.
   */
  public int getTo();

  /**
   * Returns source modem address.
   *
   * @return source node address.
   */
  public int getFrom();

  /**
   * Returns type of packet.
   *
   * @return packet type.
   */
  public int getType();

  /**
   * Returns the data transmission protocol used.
   *
   * @return data protocol used.
   */
  public int getProtocol();

  /**
   * Returns the location of the transmitter at the time of transmission.
   *
   * @return location in Cartesian coordinates (m).
   */
  public double[] getTxLocation();

  /**
   * Gets size of all packets being attempted.
   *
   * @return size of all packets being attempted (in bits).
   */
  public int getBitCount();

  /**
   * Returns the total preamble duration.
   *
   * @return preamble duration in milliseconds.
   */
  public int getPreambleDuration();

  /**
   * Returns the total duration of transmitting the packets included in this
   * transmission.
   *
   * @return duration in milliseconds.
   */
  public int getDuration();

  /**
   * Returns the data rate of all the packets in the transmission over the acoustic channel.
   *
   * @return data rate in bps.
   */
  public int getDataRate();

  /**
   * Returns the source level, i.e., transmit power in dB re 1uPa @ 1m.
   *
   * @return source level in dB re 1uPa @ 1m.
   */
  public int getSourceLevel();

  /**
   * Returns the *nix time (in ms) at which the first packet of the transmission
   * was enqueued.  This can be useful for computing end-to-end delays.
   *
   * @return enqueue time of first packet in the transmission.
   */
  public long getEnqueueTime();

  /**
   * Returns the *nix time (in ms) at which the first packet of the transmission
   * was acoustically transmitted over the channel.  This can be useful for
   * computing end-to-end delays.
   *
   * @return transmission time of first packet.
   */
  public long getTxTime();

  /**
   * Returns a 64-bit hash code for the set of Tx scheme attributes.
   * <p>
   * <b>Warning</b>: Note this is different from the Java default {@link Object#hashCode()} which
   * returns a 32-bit int.
   *
   * @return hash code for the 64-bit set of tx scheme attributes.
   */
  public long getTxSchemeHash();

}
