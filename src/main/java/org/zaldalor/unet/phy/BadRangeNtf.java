package org.zaldalor.unet.phy;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification of a range to a node that falls outside the accepted limits.
 */
public class BadRangeNtf extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Address of the node whose range is reported.
   */
  private int from;
  /**
   * Range, in metres.
   */
  private float range;

  /**
   * INFORM notification. from and range default to 0 until they are set.
   */
  public BadRangeNtf() {
    super(Performative.INFORM);
  }

  public int getFrom() {
    return from;
  }

  public void setFrom(int from) {
    this.from = from;
  }

  public float getRange() {
    return range;
  }

  public void setRange(float range) {
    this.range = range;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[from:" + from + " range:" + range + "]";
  }
}
