/*
 * Carries a datagram received from a node as an INFORM message: source and destination node
 * numbers, protocol number and payload, each filled in through setters after construction.
 */
package org.zaldalor.unet;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification of a datagram received from a node.
 */
public class DatagramNtf extends Message {

  private static final long serialVersionUID = 1L;
  private int from = 0;
  private int to = 0;
  private int protocol = 0;
  private byte[] data = null;

  public DatagramNtf() {
    super(Performative.INFORM);
  }

  public DatagramNtf(AgentID recipient) {
    super(recipient, Performative.INFORM);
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

  public int getProtocol() {
    return protocol;
  }

  public void setProtocol(int protocol) {
    this.protocol = protocol;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * Keeps the given array itself, so later changes by the caller show through getData.
   */
  public void setData(byte[] data) {
    this.data = data;
  }

  @Override
  public String toString() {
    // A null payload prints as 0 bytes, like an empty one, so toString works before data is set.
    return getClass().getSimpleName() + ":" + perf.toString() + "[from:" + from + " to:" + to
      + " protocol:" + protocol + " (" + (data == null ? 0 : data.length) + " bytes)]";
  }
}
