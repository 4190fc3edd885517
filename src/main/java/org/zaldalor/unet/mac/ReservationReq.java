package org.zaldalor.unet.mac;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Request to reserve the channel to a node for a while. Its message ID names the reservation in
 * the notifications that follow.
 */
public class ReservationReq extends Message {

  private static final long serialVersionUID = 1L;
  private int to = 0;
  /**
   * Duration, in seconds.
   */
  private float duration = 0;
  /**
   * Null for as soon as possible.
   */
  private Long startTime = null;
  /**
   * The acknowledgement comes back as an RxAckNtf. MacCapability.RELIABILITY marks services that
   * offer acknowledgements.
   */
  private boolean reliable = false;
  /**
   * At most MacParam.reservationPayloadSize bytes. Null means no payload.
   */
  private byte[] payload = null;

  /**
   * REQUEST to be addressed with {@code setRecipient}.
   */
  public ReservationReq() {
    super(Performative.REQUEST);
  }

  public int getTo() {
    return to;
  }

  public void setTo(int to) {
    this.to = to;
  }

  public float getDuration() {
    return duration;
  }

  public void setDuration(float duration) {
    this.duration = duration;
  }

  public Long getStartTime() {
    return startTime;
  }

  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }

  /**
   * Checks if the peer is to acknowledge the reservation.
   */
  public boolean isReliable() {
    return reliable;
  }

  public void setReliable(boolean reliable) {
    this.reliable = reliable;
  }

  public byte[] getPayload() {
    return payload;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  /**
   * Gets the ID of the reservation: the message ID of this request.
   */
  public Object getRequestID() {
    // There is no separate field, so the ID is whatever message ID the request carries. Read it
    // from the same object later used for cancelling and for matching notifications.
    return getMessageID();
  }

  @Override
  public String toString() {
    // startTime is not printed.
    return getClass().getSimpleName() + ":" + perf.toString() + "[to:" + to + " duration:" + duration
      + (reliable ? " reliable" : "") + " (" + (payload == null ? 0 : payload.length) + " bytes)]";
  }
}
