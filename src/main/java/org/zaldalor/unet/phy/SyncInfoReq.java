package org.zaldalor.unet.phy;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * This class defines Synchronization info request message
 *
 */
public class SyncInfoReq extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Peer address
   */
  private int to;

  /**
   * Leaves the peer address at 0.
   */
  public SyncInfoReq() {
    super();
    setPerformative(Performative.REQUEST);
  }

  public SyncInfoReq(int destination) {
    super();
    setPerformative(Performative.REQUEST);
    to = destination;
  }

  /**
   * Retrieves currently set destination address
   *
   * @return destination address
   */
  public int getTo() {
    // Ranging answers FAILURE when no sync entry exists for this address.
    return to;
  }

  /**
   * Sets the destination address
   *
   * @param destination address
   */
  public void setTo(int destination) {
    to = destination;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + ":" + perf.toString() +
           "[Destination:" + to + "]";
  }

}
