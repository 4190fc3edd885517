package org.zaldalor.unet.bb;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.unet.Utils;

/**
 * A request to record a baseband signal.
 */
public class RecordBasebandSignalReq extends Message {

  private static final long serialVersionUID = 1L;

  /**
   * A null value means record immediately.
   */
  protected Long    recTime   = null;
  /**
   * A null value means the service uses its nominal recording length.
   */
  protected Integer recLength = null;
  /**
   * A value of 0 is the default and is omitted from toString(). Explicit channels count from 1.
   */
  protected int     adc       = 0;

  /**
   * Creates a request for baseband signal recording.
   */
  public RecordBasebandSignalReq() {
    super(Performative.REQUEST);
  }

  /**
   * Creates a request for baseband signal recording.
   * @param len recording length in samples.
   */
  public RecordBasebandSignalReq(int len) {
    super(Performative.REQUEST);
    recLength = len;
  }

  /**
   * Creates a request for baseband signal recording.
   * @param recipient recipient of the request.
   * @param len recording length in samples.
   */
  public RecordBasebandSignalReq(AgentID recipient, int len) {
    super(recipient, Performative.REQUEST);
    recLength = len;
  }

  /**
   * Gets the recording time.
   * @return time of recording operation in microseconds after start of simulation,
   *         unix epoch, or null for immediately.
   */
  public Long getRecTime() {
    return recTime;
  }

  /**
   * Sets the recording time.
   * @param time time of recording operation in microseconds after start of simulation,
   * unix epoch, or null for immediately.
   */
  public void setRecTime(Long time) {
    this.recTime = time;
  }

  /**
   * Gets the recording length.
   * @return recording length in samples, or null for nominal recording length.
   */
  public Integer getRecLength() {
    return recLength;
  }

  /**
   * Sets the recording length.
   * @param len recording length in samples, or null for nominal recording length.
   */
  public void setRecLength(Integer len) {
    this.recLength = len;
  }

  /**
   * Gets the ADC channel to record (one-based).
   * @return ADC channel to record (one of multiple possible ADC channels on the modem).
   */
  public int getAdc() {
    return adc;
  }

  /**
   * Sets the ADC channel to record (one-based).
   * @param adc ADC channel to record (one of multiple possible ADC channels on the modem).
   */
  public void setAdc(int adc) {
    this.adc = adc;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return Utils.formatMessage(this,
      "adc:", adc > 0 ? adc : null,
      "recTime:", recTime,
      "recLength:", recLength == null ? "nominal" : recLength);
  }

}
