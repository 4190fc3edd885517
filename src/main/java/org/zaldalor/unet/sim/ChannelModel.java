package org.zaldalor.unet.sim;

import org.zaldalor.fjage.TimestampProvider;

/**
 * The channel model interface.  Custom models implemented using this interface
 * can be configured in simulation to model propagation of transmissions along
 * the channel.
 */
public interface ChannelModel {

  /**
   * Sets the timestamp provider for the platform on which the model is running.  An
   * agent local timestamp provider is used during simulations, so that the platform
   * can receive messages ordered by simulation time (to simulate causality),
   * rather than in real time order.
   *
   * @param timestampProvider the agent local timestamp provider for this platform.
   */
  void setTimestampProvider(TimestampProvider timestampProvider);

  /**
   * This method is called as soon as a transmission occurs at the physical layer.
   *
   * @param tx transmission details.
   */
  void addTx(Transmission tx);

  /**
   * This method is called as soon as a transmission terminates at the physical layer
   * (or is abandoned mid-air).
   *
   * @param tx transmission details.
   */
  void cancelTx(Transmission tx);

  /**
   * Checks if there is any value in evaluating a reception for detection/decoding.
   *
   * @param rx reception details.
   * @return true to neglect reception, false otherwise.
   */
  boolean canNeglect(Reception rx);

  /**
   * This method is called as soon as a reception is created for a signal arriving
   * at an acoustic receiver.
   *
   * @param rx reception details.
   */
  void addArrival(Reception rx);

  /**
   * This method is called as soon as a reception is abandoned mid-air or the arrival
   * is complete.
   *
   * @param rx reception details.
   */
  void cancelArrival(Reception rx);

  /**
   * Checks if preamble of signal received can be detected based on the reception details
   * provided and any currently ongoing transmissions or receptions.
   *
   * @param rx reception details.
   * @return true to signal detection, false otherwise.
   */
  boolean detectRx(Reception rx);

  /**
   * Decodes the received signal and provides an estimate of the bit error rate.
   *
   * @param rx reception details.
   * @return bit error rate (BER) in [0,1].
   */
  float decodeRx(Reception rx);

  /**
   * Gets the current speed of sound in water.
   *
   * @return the speed of sound in water in m/s.
   */
  float getSoundSpeed();

  /**
   * Gets modulation carrier frequency given current settings.
   *
   * @return modulation carrier frequency in Hz.
   */
  float getCarrierFrequency();

}
