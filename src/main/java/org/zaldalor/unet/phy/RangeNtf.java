package org.zaldalor.unet.phy;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification of a range between two nodes, and of the clock offset to a node.
 */
public class RangeNtf extends Message {

  private static final long serialVersionUID = 1L;
  private int from;
  /**
   * 0 when the notification carries only a clock offset, no range.
   */
  private int to;
  /**
   * Range, in metres.
   */
  private float range;
  /**
   * Clock of node {@code from} minus the local clock, in microseconds.
   */
  private long offset;
  /**
   * False when the clock offset used has expired.
   */
  private boolean valid;

  /**
   * INFORM notification. valid defaults to false, so the offset reads as expired unless
   * setValid(true) is called.
   */
  public RangeNtf() {
    super(Performative.INFORM);
  }

  public int getFrom() {
    return from;
  }

  public void setFrom(int from) {
    this.from = from;
  }

  public int getTo() {
    return to;
  }

  public void setTo(int to) {
    this.to = to;
  }

  public float getRange() {
    return range;
  }

  public void setRange(float range) {
    this.range = range;
  }

  public long getOffset() {
    return offset;
  }

  /**
   * Example: if the clock of from reads 1,000,500 us and the local clock reads 1,000,000 us, the
   * offset is 500.
   */
  public void setOffset(long offset) {
    this.offset = offset;
  }

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[from:" + from + " to:" + to + " range:" + range
      + " offset:" + offset + " valid:" + valid + "]";
  }
}
