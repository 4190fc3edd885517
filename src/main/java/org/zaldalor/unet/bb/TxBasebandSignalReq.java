package org.zaldalor.unet.bb;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Performative;
import org.zaldalor.unet.Utils;

/**
 * A request to transmit a baseband signal at a particular time.
 */
public class TxBasebandSignalReq extends BasebandSignal {

  private static final long serialVersionUID = 1L;

  /**
   * A null value means transmit immediately.
   */
  protected Long    txTime = null;
  /**
   * A value of 0 selects the default DAC channel. Explicit channels count from 1.
   */
  protected int     dac = 0;
  protected boolean wakeup = false;

  /**
   * Constructs an empty baseband signal request for transmission.
   */
  public TxBasebandSignalReq() {
    super(Performative.REQUEST);
  }

  /**
   * Constructs an empty baseband signal request for transmission.
   * @param recipient to receive this message
   */
  public TxBasebandSignalReq(AgentID recipient) {
    super(recipient, Performative.REQUEST);
  }

  /**
   * Gets the transmission time.
   * @return transmission time in microseconds after start of simulation, or
   *         UTC epoch in milliseconds, or null for immediate transmission.
   */
  public Long getTxTime() {
    return txTime;
  }

  /**
   * Sets the transmission time.
   * @param time transmission time in microseconds after start of simulation, or
   *             UTC epoch in milliseconds, or null for immediate transmission.
   */
  public void setTxTime(Long time) {
    this.txTime = time;
  }

  /**
   * Select which DAC channel to transmit on (1-based). Specifying 0 uses the
   * default DAC channel.
   * @param dac DAC channel
   */
  public void setDac(int dac) {
    this.dac = dac;
  }

  /**
   * Gets the DAC channel to transmit on (one of possibly multiple DAC channels at the
   * source). The first DAC channel is specified by 1. Specifying 0 uses the default
   * DAC channel.
   * @return DAC channel
   */
  public int getDac() {
    return dac;
  }

  /**
   * Specify whether the transmitter should wake up if it is in sleep mode.
   * @param enabled true to wake-up the transmitter, false otherwise.
   */
  public void setWakeup(boolean enabled) {
    wakeup = enabled;
  }

  /**
   * Checks whether the transmitter should wake up if it is in sleep mode.
   * @return true if wake-up is enabled, false otherwise.
   */
  public boolean getWakeup() {
    return wakeup;
  }

  @Override
  public String toString() {
    // dac, wakeup and the baseband fields appear only when they differ from their defaults. fc is
    // read through getFc() because that field is private in the parent class.
    return Utils.formatMessage(this,
      "dac:", dac > 0 ? dac : null,
      "txTime:", txTime,
      "wakeup:", wakeup ? true : null,
      "preamble:", preamble > 0 ? preamble : null,
      "channels:", channels > 1 ? channels : null,
      "fc:", getFc() >= 0 ? getFc() : null,
      "fs:", fs > 0 ? fs : null,
      isComplex() ? ":baseband samples?" : ":samples?",
      signal != null ? (signal.length / channels / (isComplex() ? 2 : 1)) : null);
  }

}
