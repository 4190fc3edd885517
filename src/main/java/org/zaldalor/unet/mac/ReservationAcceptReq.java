package org.zaldalor.unet.mac;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Request to accept a reservation that a peer asks this node for, with a payload for the reply.
 * Without it the reservation is accepted anyway, with no payload of its own.
 */
public class ReservationAcceptReq extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * ID of the reservation, as given by its notifications at this node.
   */
  private Object requestID = null;
  /**
   * Null means the reply carries no payload; toString then counts it as 0 bytes.
   */
  private byte[] payload = null;

  /**
   * REQUEST to be addressed with {@code setRecipient}.
   */
  public ReservationAcceptReq() {
    super(Performative.REQUEST);
  }

  public Object getRequestID() {
    return requestID;
  }

  /**
   * Take this from a ReservationStatusNtf with status REQUEST, not from the peer's ReservationReq.
   */
  public void setRequestID(Object requestID) {
    this.requestID = requestID;
  }

  public byte[] getPayload() {
    return payload;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[requestID:" + requestID + " ("
      + (payload == null ? 0 : payload.length) + " bytes)]";
  }
}
