package org.zaldalor.unet.mac;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification that the peer of a reliable reservation acknowledged it. It goes to the agent that
 * asked for the reservation.
 */
public class RxAckNtf extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Address of the peer that acknowledged.
   */
  private int from = 0;
  /**
   * Whatever the peer put in its TxAckReq, at most MacParam.ackPayloadSize bytes. Null when there
   * is none.
   */
  private byte[] payload = null;
  /**
   * ID of the reservation.
   */
  private Object requestID = null;

  public RxAckNtf() {
    super(Performative.INFORM);
  }

  public int getFrom() {
    return from;
  }

  public void setFrom(int from) {
    this.from = from;
  }

  public byte[] getPayload() {
    return payload;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public Object getRequestID() {
    return requestID;
  }

  /**
   * Match this to ReservationReq.getRequestID at the node that asked.
   */
  public void setRequestID(Object requestID) {
    this.requestID = requestID;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[from:" + from + " requestID:" + requestID
      + " (" + (payload == null ? 0 : payload.length) + " bytes)]";
  }
}
