package org.zaldalor.unet.bb;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.unet.Utils;

/**
 * A notification from the baseband signal service indicating reception of a
 * baseband signal.
 */
public class RxBasebandSignalNtf extends BasebandSignal {

  private static final long serialVersionUID = 1L;

  protected Long     rxTime   = null;
  /**
   * setLocation() stores a copy, but getLocation() returns the stored array itself.
   */
  protected double[] location = null;
  protected Float    rssi     = null;
  /**
   * This is an Integer rather than an int, so null can mean the channel is not available.
   */
  protected Integer  adc      = null;

  /**
   * Constructs an empty baseband signal notification.
   */
  public RxBasebandSignalNtf() {
    super(Performative.INFORM);
  }

  /**
   * Constructs an empty baseband signal notification for a recipient.
   * @param recipient to receive this message
   */
  public RxBasebandSignalNtf(AgentID recipient) {
    super(recipient, Performative.INFORM);
  }

  /**
   * Constructs an empty baseband signal notification in reply to another message.
   * @param inReplyTo message being replied to
   */
  public RxBasebandSignalNtf(Message inReplyTo) {
    super(inReplyTo, Performative.INFORM);
  }

  /**
   * Gets the receiver time of this signal at the start of reception.
   * @return receiver time (in microseconds), or null if not available.
   */
  public Long getRxTime() {
    return rxTime;
  }

  /**
   * Sets the receiver time of this signal at the start of reception.
   * @param time receiver time (in microseconds), or null if not available.
   */
  public void setRxTime(Long time) {
    this.rxTime = time;
  }

  /**
   * Sets the receiver time of this signal at the start of reception.
   * @param time receiver time (in microseconds).
   */
  public void setRxTime(long time) {
    // This primitive overload boxes the value, so the field is never null after this call.
    this.rxTime = time;
  }

  /**
   * Gets the received signal strength (RSSI).
   * @return RSSI in dB, or null if not available.
   */
  public Float getRssi() {
    return rssi;
  }

  /**
   * Sets the received signal strength (RSSI).
   * @param rssi in dB, or null if not available.
   */
  public void setRssi(Float rssi) {
    this.rssi = rssi;
  }

  /**
   * Sets the received signal strength (RSSI).
   * @param rssi in dB
   */
  public void setRssi(float rssi) {
    this.rssi = rssi;
  }

  /**
   * Gets the ADC channel that the signal was recorded on (one-based).
   * @return ADC channel, or null if not available.
   */
  public Integer getAdc() {
    return adc;
  }

  /**
   * Sets the ADC channel that the signal was recorded on (one-based).
   * @param adc ADC channel
   */
  public void setAdc(int adc) {
    this.adc = adc;
  }

  /**
   * Sets the ADC channel that the signal was recorded on (one-based).
   * @param adc ADC channel, or null if not available.
   */
  public void setAdc(Integer adc) {
    this.adc = adc;
  }

  /**
   * Gets the physical location where the signal was received.
   *
   * @return (x,y,z) location, or null if not available.
   */
  public double[] getLocation() {
    return location;
  }

  /**
   * Sets the physical location where the signal was received.
   *
   * @param location (x,y,z) location, or null if not available.
   */
  public void setLocation(double[] location) {
    if (location == null)
      this.location = null;
    else
      this.location = location.clone();
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // fc is private in BasebandSignal, so it is read through getFc().
    return Utils.formatMessage(this,
      "adc:", adc,
      "rxTime:", rxTime,
      "location:", Utils.locationToString(location),
      "rssi:", Utils.round(rssi, 1),
      "preamble:", preamble > 0 ? preamble : null,
      "channels:", channels > 1 ? channels : null,
      "fc:", getFc() >= 0 ? getFc() : null,
      "fs:", fs > 0 ? fs : null,
      isComplex() ? ":baseband samples?" : ":samples?",
      signal != null ? (signal.length / channels / (isComplex() ? 2 : 1)) : null);
  }

}
