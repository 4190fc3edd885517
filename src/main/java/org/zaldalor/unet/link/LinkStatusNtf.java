/*
 * Reports an INFORM that one node's link went up or down; the node and the state are set after
 * construction.
 */
package org.zaldalor.unet.link;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification that the link to a node went up or down.
 */
public class LinkStatusNtf extends Message {

  private static final long serialVersionUID = 1L;
  private int to = 0;
  /**
   * Starts false, so a notification whose state is never set reads as link down.
   */
  private boolean up = false;

  public LinkStatusNtf() {
    super(Performative.INFORM);
  }

  public int getTo() {
    return to;
  }

  public void setTo(int to) {
    this.to = to;
  }

  public boolean isUp() {
    return up;
  }

  public void setUp(boolean up) {
    this.up = up;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[to:" + to + " up:" + up + "]";
  }
}
