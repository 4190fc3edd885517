package org.zaldalor.unet.net;

import java.util.List;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Route discovery response. This message indicates the node responces to a
 * previously sent RouteDiscoveryReq.
 *
 * <p>
 * This message is a subclass of the fjage Message, with performative INFORM,
 * and should be properly initialized.
 *
 * <p>
 * Route discovery responses are sent as replies to RouteDiscoveryReq messages.
 *
 * @see RouteDiscoveryReq
 */
public class RouteDiscoveryNtf extends Message {

  /**
   * -1 and null are the unset values of nextHop and link. Reliability starts true and hops start
   * at 0.
   */
  private int to;
  private int nextHop = -1;
  private AgentID link = null;
  private boolean reliability = true;
  private int hops = 0;
  private List<Integer> route = null;

  /**
   * Creates a route discovery response.
   */
  public RouteDiscoveryNtf() {
    // Always INFORM, as the answer to a RouteDiscoveryReq.
    super(Performative.INFORM);
  }

  /**
   * Gets the destination node address.
   *
   * @return destination node address.
   */
  public int getTo() {
    return to;
  }

  /**
   * Sets the destination node address. Routing does not allow broadcast
   * (to = 255) or multicast (to = 254) node addresses.
   *
   * @param to destination node address.
   */
  public void setTo(int to) {
    this.to = to;
  }

  /**
   * Gets the next hop address.
   *
   * @return next hop address. Default is -1
   */
  public int getNextHop() {
    return nextHop;
  }

  /**
   * Sets the next hop address.
   *
   * @param nextHop the next hop address to set. Default is -1
   */
  public void setNextHop(int nextHop) {
    this.nextHop = nextHop;
  }

  /**
   * Gets the network interface agent.
   *
   * @return network interface agent. Default is null
   */
  public AgentID getLink() {
    return link;
  }

  /**
   * Sets the network interface agent.
   *
   * @param link the network interface agent service id to set. Default is null
   */
  public void setLink(AgentID link) {
    this.link = link;
  }

  /**
   * Checks whether reliable transmission needs to be used.
   *
   * @return the reliability flag. Default is true
   */
  public boolean getReliability() {
    return reliability;
  }

  /**
   * Sets whether reliable transmission needs to be used.
   *
   * @param reliability The reliability flag
   */
  public void setReliability(boolean reliability) {
    this.reliability = reliability;
  }

  /**
   * Gets the number of hops from sender to the node.
   *
   * @return Number of hops from sender to the node.
   */
  public int getHops() {
    return hops;
  }

  /**
   * Sets the number of hops from sender to the node.
   *
   * @param hops number of hops from sender to the node.
   */
  public void setHops(int hops) {
    this.hops = hops;
  }

  /**
   * Gets the route taken to reach the node.
   *
   * @return Route taken to reach the node.
   */
  public List<Integer> getRoute() {
    // Returns the list held by this message, not a copy. It is null if never set.
    return route;
  }

  /**
   * Sets the route taken to reach the node.
   *
   * @param route Route taken to reach the node.
   */
  public void setRoute(List<Integer> route) {
    // Keeps a reference to the caller's list, so later changes to that list show up here.
    this.route = route;
  }

  /**
   * Create friendly string describing the route discovery response.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.getClass().getSimpleName());
    sb.append(':');
    sb.append(getPerformative());
    sb.append('[');
    sb.append("to:");
    sb.append(to);
    sb.append(" nextHop:");
    sb.append(nextHop);
    sb.append(" link:");
    sb.append(link);
    sb.append(" reliability:");
    sb.append(reliability);
    sb.append(" hops:");
    sb.append(hops);
    // The route is left out when null. Nodes are joined by '-', so [1, 5, 7] prints as
    // "route:1-5-7", and an empty list prints "route:" alone.
    if (route != null) {
      sb.append(" route:");
      boolean first = true;
      for (int n : route) {
        if (!first) {
          sb.append('-');
        }
        sb.append(n);
        first = false;
      }
    }
    sb.append(']');
    return sb.toString();
  }

}
