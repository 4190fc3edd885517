package org.zaldalor.unet.mac;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Request to cancel a reservation that this node asked for. A {@link ReservationStatusNtf} with
 * status CANCEL follows.
 */
public class ReservationCancelReq extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Null until set.
   */
  private Object requestID = null;

  /**
   * REQUEST to be addressed with {@code setRecipient}.
   */
  public ReservationCancelReq() {
    super(Performative.REQUEST);
  }

  /**
   * Gets the ID of the reservation to cancel, that of its {@link ReservationReq}.
   */
  public Object getRequestID() {
    return requestID;
  }

  /**
   * Pass the value of ReservationReq.getRequestID, which is that request's message ID, so keep the
   * original request.
   */
  public void setRequestID(Object requestID) {
    this.requestID = requestID;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[requestID:" + requestID + "]";
  }
}
