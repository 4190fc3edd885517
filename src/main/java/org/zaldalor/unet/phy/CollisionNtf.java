package org.zaldalor.unet.phy;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification that a frame arrived while another was being received.
 */
public class CollisionNtf extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Receive time of the frame that collided, in microseconds.
   */
  private long rxTime = -1;

  /**
   * INFORM notification. rxTime stays -1 until it is set.
   */
  public CollisionNtf() {
    super(Performative.INFORM);
  }

  public long getRxTime() {
    return rxTime;
  }

  public void setRxTime(long time) {
    rxTime = time;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[rxTime:" + rxTime + "]";
  }
}
