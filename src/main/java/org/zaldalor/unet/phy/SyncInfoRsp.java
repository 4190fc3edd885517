package org.zaldalor.unet.phy;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * This class defines Synchronization info response message
 *
 */
public class SyncInfoRsp extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Time offset in microseconds.
   */
  private long timeOffset;
  private int peer;
  private long validTill;

  /**
   * INFORM reply tied to the request it answers.
   */
  public SyncInfoRsp(Message req) {
    super(req, Performative.INFORM);
  }

  /**
   * Retrieves currently configured offset
   *
   * @return time offset
   */
  public long getOffset() {
    return timeOffset;
  }

  /**
   * Accessor to set offset
   *
   * @param dt time offset (in us)
   */
  public void setOffset(long dt) {
    // Peer clock minus local clock, as stored by Ranging.
    timeOffset = dt;
  }

  public int getPeer() {
    return peer;
  }
  public void setPeer(int peer) {
    this.peer = peer;
  }

  public long getValidTill() {
    return validTill;
  }
  /**
   * Agent time in milliseconds after which the offset is treated as expired. It is not checked
   * before the response is sent.
   */
  public void setValidTill(long validTill) {
    this.validTill = validTill;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + ":" + perf.toString() +
           "[Peer:"+ peer + " timeOffset:" + timeOffset + " validTill:" +  validTill + "]";
  }

}
