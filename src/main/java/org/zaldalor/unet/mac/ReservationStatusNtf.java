package org.zaldalor.unet.mac;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification of a change in the status of a reservation between two nodes.
 */
public class ReservationStatusNtf extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * ID of the reservation: the message ID of its {@link ReservationReq} at the node that asked for
   * it, else a number that {@link ReservationAcceptReq} and {@link TxAckReq} take.
   */
  private Object requestID = null;
  /**
   * Null until set; toString then prints "null".
   */
  private ReservationStatus status = null;
  /**
   * Node that asked for the reservation.
   */
  private int from = 0;
  /**
   * Node the reservation is made with.
   */
  private int to = 0;
  private byte[] payload = null;

  public ReservationStatusNtf() {
    // INFORM, not a reply, because each status change is sent on its own.
    super(Performative.INFORM);
  }

  public Object getRequestID() {
    return requestID;
  }

  /**
   * At the asking node, match this to ReservationReq.getRequestID. At the peer, hand it to
   * ReservationAcceptReq or TxAckReq.
   */
  public void setRequestID(Object requestID) {
    this.requestID = requestID;
  }

  public ReservationStatus getStatus() {
    return status;
  }

  public void setStatus(ReservationStatus status) {
    this.status = status;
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

  public byte[] getPayload() {
    return payload;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  @Override
  public String toString() {
    // A null payload is printed as 0 bytes.
    return getClass().getSimpleName() + ":" + perf.toString() + "[" + status + " requestID:" + requestID
      + " from:" + from + " to:" + to + " (" + (payload == null ? 0 : payload.length) + " bytes)]";
  }
}
