package org.zaldalor.unet;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification that a datagram was delivered: the destination acknowledged it. It goes to the sender of the request.
 */
public class DatagramDeliveryNtf extends Message {

  private static final long serialVersionUID = 1L;
  private int to = 0;

  public DatagramDeliveryNtf(Message req) {
    super(req, Performative.INFORM);
    // For any other request, the destination stays 0 unless setTo is called. 0 is also the
    // broadcast address.
    if (req instanceof DatagramReq) to = ((DatagramReq)req).getTo();
  }

  public int getTo() {
    return to;
  }

  public void setTo(int to) {
    this.to = to;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[to:" + to + "]";
  }
}
