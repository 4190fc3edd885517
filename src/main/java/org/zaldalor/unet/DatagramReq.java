package org.zaldalor.unet;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Request to send a datagram to a node (0 for broadcast), under a protocol number.
 */
public class DatagramReq extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Priority relative to other queued datagrams.
   */
  protected Priority priority = Priority.NORMAL;
  private int to = 0;
  private int protocol = 0;
  /**
   * The array is kept by reference, so later changes to the caller's array show in the request.
   */
  private byte[] data = null;
  /**
   * Null leaves it to the agent's default.
   */
  private Boolean reliability = null;

  /**
   * REQUEST to be addressed with {@code setRecipient}.
   */
  public DatagramReq() {
    super(Performative.REQUEST);
  }

  public int getTo() {
    return to;
  }

  public void setTo(int to) {
    this.to = to;
  }

  public int getProtocol() {
    return protocol;
  }

  public void setProtocol(int protocol) {
    this.protocol = protocol;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  /**
   * Gets the reliability asked for.
   *
   * @return true for acknowledged delivery, false for none, null for the agent's default.
   */
  public Boolean getReliability() {
    return reliability;
  }

  public void setReliability(Boolean reliability) {
    this.reliability = reliability;
  }

  @Override
  public String toString() {
    // Reliability is printed only when set, so a request left at the agent's default omits it. A
    // null payload is printed as 0 bytes.
    return getClass().getSimpleName() + ":" + perf.toString() + "[to:" + to + " protocol:" + protocol
      + (reliability == null ? "" : " reliability:" + reliability) + " (" + (data == null ? 0 : data.length) + " bytes)]";
  }
}
