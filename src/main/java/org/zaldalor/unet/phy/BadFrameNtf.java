package org.zaldalor.unet.phy;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification that a frame was received but could not be decoded.
 */
public class BadFrameNtf extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Receive time, in microseconds.
   */
  private long rxTime = -1;
  /**
   * Frame type (0 for control, 1 for data).
   */
  private int type = -1;

  /**
   * INFORM notification. rxTime and type stay -1 until they are set.
   */
  public BadFrameNtf() {
    super(Performative.INFORM);
  }

  public long getRxTime() {
    return rxTime;
  }

  public void setRxTime(long time) {
    rxTime = time;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[rxTime:" + rxTime + " type:" + type + "]";
  }
}
