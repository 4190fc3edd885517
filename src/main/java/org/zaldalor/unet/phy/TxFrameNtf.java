/*
 * Reports a sent frame's transmit time and type as an INFORM message; Ranging matches it to its
 * sync request by in-reply-to id and reads the transmit time as t1.
 */
package org.zaldalor.unet.phy;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * This class defines PHY datagram frame transmitted TxFrameNtf notification message
 */
public class TxFrameNtf extends Message {

  private static final long serialVersionUID = 1L;

  private long txTime = -1;
  /**
   * Left at -1 unless set, which toString shows as UNKNOWN.
   */
  private int type = -1;

  public TxFrameNtf() {
    super(Performative.INFORM);
  }

  public TxFrameNtf(AgentID recipient) {
    super(recipient,Performative.INFORM);
  }

  /**
   * Makes a reply, so in-reply-to matching can tie it to the request.
   */
  public TxFrameNtf(Message inReplyTo) {
    super(inReplyTo,Performative.INFORM);
  }

  public void setTxTime(long time) {
    txTime = time;
  }

  public long getTxTime() {
    return txTime;
  }

  @Override
  public String toString() {
    String typestr;
    if (type == 0)
      typestr = "CONTROL";
    else if (type == 1)
      typestr = "DATA";
    else
      typestr = "UNKNOWN";
    return this.getClass().getSimpleName() + ":" + perf.toString() +
           "[txTime:"+ txTime +" type:"+typestr+"]";
  }

  public int getType() {
    return type;
  }
  public void setType(int type) {
    this.type = type;
  }
}
