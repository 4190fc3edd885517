package org.zaldalor.unet.phy;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Request to forget the clock offset to a node, or to all nodes.
 */
public class ClearSyncReq extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Node address, 0 for all nodes.
   */
  private int node = 0;

  /**
   * REQUEST to be addressed with {@code setRecipient}; it clears all nodes unless a node is set.
   */
  public ClearSyncReq() {
    super(Performative.REQUEST);
  }

  public int getNode() {
    return node;
  }

  /**
   * Because 0 means all nodes, a single node with address 0 cannot be selected.
   */
  public void setNode(int node) {
    this.node = node;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[node:" + node + "]";
  }
}
