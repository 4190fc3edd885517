package org.zaldalor.unet.bb;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Base64;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.unet.Utils;

/**
 * A baseband signal, to be included in requests and notifications. A carrier
 * frequency of zero indicates a real signal; otherwise the signal is complex.
 *
 * <ul>
 * <li>In the case of complex baseband signals, the convention is:</li>
 * <ul>
 * <li>real samples are at even indices in the signal array.</li>
 * <li>imaginary samples at odd indices.</li>
 * </ul>
 * <li>For multi-channel signals, the samples in each channel are interleaved,
 * and are stored sequentially in the signal array. </li>
 * <ul>
 * <li>for complex multi-channel signals, the layout is:
 *   <tt>(r<sub>0</sub>, i<sub>0</sub>, r<sub>1</sub>, i<sub>1</sub>, ...
 *   r<sub>n-1</sub>, i<sub>n-1</sub>)</tt>
 *   where <i>n</i> is the number of channels.
 * <li>and for real multi-channel signals, the layout is:
 *   <tt>(r<sub>0</sub>, r<sub>1</sub>, ... r<sub>n-1</sub>)</tt>
 *   where <i>n</i> is the number of channels.
 * </ul>
 * </ul>
 */
public class BasebandSignal extends Message {

  private static final long serialVersionUID = 1L;

  protected float[] signal  = null;
  /**
   * The signal starts as complex. Only setFc() or setCarrierFrequency() change this, and a carrier
   * of 0 makes it real.
   */
  private   boolean complex = true;
  private   float   fc = -1;
  protected float   fs = -1;
  protected int     channels = 1;
  protected int     preamble = 0;

  /**
   * Constructs a base baseband signal with a given performative.
   * @param perf performative for message.
   */
  public BasebandSignal(Performative perf) {
    super(perf);
  }

  /**
   * Constructs a base baseband signal with a given performative and recipient.
   * @param aid recipient agent.
   * @param perf performative for message.
   */
  public BasebandSignal(AgentID aid, Performative perf) {
    super(aid, perf);
  }

  /**
   * Constructs a base baseband signal with a given performative and inReplyTo
   * header.
   * @param inReplyTo message to be replied to.
   * @param perf performative for message.
   */
  public BasebandSignal(Message inReplyTo, Performative perf) {
    super(inReplyTo, perf);
  }

  /**
   * Sets the baseband signal. For multiple channels, samples should be
   * interleaved.
   * @param signal baseband signal to set
   */
  public void setSignal(float[] signal) {
    // The array is copied, so later changes by the caller do not alter the message.
    this.signal = signal != null ? signal.clone() : null;
  }

  /**
   * Gets a copy of the baseband signal.
   * @return baseband signal, including signals for all channels interleaved.
   */
  public float[] getSignal() {
    if (signal == null)
      return null;
    return signal.clone();
  }

  /**
   * Gets a copy of the baseband signal from a given channel.
   * @param ch channel number (1-based)
   * @return baseband signal.
   */
  public float[] getSignal(int ch) {
    if (signal == null)
      return null;
    // Channels are 1-based. A value of 0 or one above getChannels() returns null.
    if (ch <= 0 || ch > channels)
      return null;
    // For example, a complex signal with 2 channels and 3 samples has 12 floats. Each channel gets
    // 6 floats, and sample i of channel 2 starts at index 2*(2*i+1).
    float[] x = new float[signal.length / channels];
    if (complex) {
      for (int i = 0; i < x.length / 2; i++) {
        x[2*i] = signal[2*(channels*i + ch - 1)];
        x[2*i+1] = signal[2*(channels*i + ch - 1) + 1];
      }
    } else {
      for (int i = 0; i < x.length; i++)
        x[i] = signal[channels*i + ch - 1];
    }
    return x;
  }

  /**
   * Gets the signal length in samples.
   * @return length of the signal.
   */
  public int getSignalLength() {
    if (signal == null)
      return 0;
    // For example, 12 floats over 2 complex channels gives 12/2/2 = 3 samples. The result depends
    // on fc having been set before the signal is read.
    return signal.length / channels / (complex ? 2 : 1);
  }

  /**
   * Sets the number of channels in the baseband signal.
   * @param ch number of channels in the signal.
   */
  public void setChannels(int ch) {
    this.channels = ch;
  }

  /**
   * Gets the number of channels in the baseband signal.
   * @return number of channels in the signal.
   */
  public int getChannels() {
    return this.channels;
  }

  /**
   * Sets the carrier frequency.
   * @param fc carrier frequency (Hz)
   * @deprecated for compatibility only
   * @see #setFc
   * @see #getCarrierFrequency
   * @see #getFc
   */
  @Deprecated
  public void setCarrierFrequency(int fc) {
    this.fc = fc;
    complex = fc != 0;
  }

  /**
   * Sets the carrier frequency.
   * @param fc carrier frequency (Hz)
   * @see #setCarrierFrequency
   * @see #getCarrierFrequency
   * @see #getFc
   */
  public void setFc(float fc) {
    this.fc = fc;
    complex = fc != 0;
  }

  /**
   * Gets the carrier frequency.
   * @return carrier frequency (Hz), or -1 if not set.
   * @deprecated for compatibility only
   * @see #setFc
   * @see #setCarrierFrequency
   * @see #getFc
   */
  @Deprecated
  public int getCarrierFrequency() {
    // The cast drops any fractional hertz, so 12000.7 is returned as 12000.
    return (int)fc;
  }

  /**
   * Gets the carrier frequency.
   * @return carrier frequency (Hz), or -1 if not set.
   * @see #setFc
   * @see #setCarrierFrequency
   * @see #getCarrierFrequency
   */
  public float getFc() {
    return fc;
  }

  /**
   * Checks if the signal is complex.
   * @return true if the signal is complex, false otherwise.
   */
  public boolean isComplex() {
    return complex;
  }

  /**
   * Sets the sampling rate.
   * @param fs sampling rate (Hz)
   * @deprecated for compatibility only
   * @see #setFs
   * @see #getSamplingRate
   */
  @Deprecated
  public void setSamplingRate(int fs) {
    this.fs = fs;
  }

  /**
   * Sets the sampling rate.
   * @param fs sampling rate (Hz)
   * @see #setSamplingRate
   * @see #getFs
   */
  public void setFs(float fs) {
    this.fs = fs;
  }

  /**
   * Gets the sampling rate.
   * @return sampling rate (Hz)
   * @deprecated for compatibility only
   * @see #setFs
   * @see #setSamplingRate
   * @see #getFs
   */
  @Deprecated
  public int getSamplingRate() {
    return (int)fs;
  }

  /**
   * Gets the sampling rate.
   * @return sampling rate (Hz)
   * @see #setFs
   * @see #setSamplingRate
   * @see #getSamplingRate
   */
  public float getFs() {
    return fs;
  }

  /**
   * Sets the preamble ID for the signal.
   * @param n preamble ID
   * @see #getPreamble
   */
  @Deprecated
  public void setPreambleID(int n) {
    this.preamble = n;
  }

  /**
   * Sets the preamble ID for the signal.
   * @param n preamble ID
   * @see #getPreambleID
   * @see #getPreamble
   */
  public void setPreamble(int n) {
    this.preamble = n;
  }

  /**
   * Gets the preamble ID of the signal.
   * @return preamble ID
   * @see #setPreamble
   * @see #getPreamble
   * @deprecated for compatibility only
   */
  @Deprecated
  public int getPreambleID() {
    return this.preamble;
  }

  /**
   * Gets the preamble ID of the signal.
   * @return preamble ID.
   * @see #setPreamble
   * @see #getPreambleID
   */
  public int getPreamble() {
    return this.preamble;
  }

  /**
   * Gets the signal as a Base64-encoded binary string.
   *
   * @return signal as a Base64-encoded bin string
   */
  public String getSignalAsBase64() {
    if (signal == null)
      return null;
    // Each float takes 4 bytes. ByteBuffer writes them big-endian by default.
    ByteBuffer buf = ByteBuffer.allocate(4*signal.length);
    buf.asFloatBuffer().put(signal);
    byte[] bytes = buf.array();
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Sets the signal from a Base64-encoded binary string.
   *
   * @param s signal as a Base64-encoded bin string
   */
  public void setSignalFromBase64(String s) {
    // The data is decoded as big-endian floats, and any trailing bytes short of a full float are
    // ignored. Channels, fc and fs are left unchanged and must match the data.
    FloatBuffer buf = ByteBuffer.wrap(Base64.getDecoder().decode(s)).asFloatBuffer();
    signal = new float[buf.limit()];
    buf.get(signal);
  }

  @Override
  public String toString() {
    // Default values are omitted from the text. The sample count uses the same rule as
    // getSignalLength().
    return Utils.formatMessage(this,
      "preamble:", preamble > 0 ? preamble : null,
      "channels:", channels > 1 ? channels : null,
      "fc:", fc >= 0 ? fc : null,
      "fs:", fs > 0 ? fs : null,
      isComplex() ? ":baseband samples?" : ":samples?",
      signal != null ? (signal.length / channels / (isComplex() ? 2 : 1)) : null);
  }
}
