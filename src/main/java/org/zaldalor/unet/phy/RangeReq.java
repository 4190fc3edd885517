package org.zaldalor.unet.phy;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Request to measure the range to a node.
 */
public class RangeReq extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Address of the node to range to; 0 (not set) is refused.
   */
  private int to = 0;
  /**
   * Ask the peer for a timestamped beacon.
   */
  private boolean reqBeacon = false;
  /**
   * Send a timestamped beacon.
   */
  private boolean txBeacon = false;
  /**
   * Frame type to send on (0 for control, 1 for data).
   */
  private int channel = 1;

  /**
   * REQUEST to be addressed with {@code setRecipient}.
   */
  public RangeReq() {
    // Created as a REQUEST; the ranging agent answers AGREE once a transmission is queued and
    // FAILURE otherwise.
    super(Performative.REQUEST);
  }

  public int getTo() {
    return to;
  }

  /**
   * The ranging agent refuses 0 and negative addresses with FAILURE.
   */
  public void setTo(int to) {
    this.to = to;
  }

  public boolean isReqBeacon() {
    return reqBeacon;
  }

  public void setReqBeacon(boolean reqBeacon) {
    this.reqBeacon = reqBeacon;
  }

  public boolean isTxBeacon() {
    return txBeacon;
  }

  public void setTxBeacon(boolean txBeacon) {
    this.txBeacon = txBeacon;
  }

  public int getChannel() {
    return channel;
  }

  /**
   * Passed to the PHY as the frame type. 0 leaves the PHY's frame type unchanged.
   */
  public void setChannel(int channel) {
    this.channel = channel;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[to:" + to + " reqBeacon:" + reqBeacon
      + " txBeacon:" + txBeacon + " channel:" + channel + "]";
  }
}
