package org.zaldalor.unet.net;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Route discovery request. This message can be sent to the routing service to
 * discover routes to some or all nodes in the network.
 *
 * <p>
 * This message is a subclass of the fjage Message, with performative REQUEST,
 * and should be properly initialized.
 *
 * <p>
 * Route discovery requests are responded to by a RouteDiscoveryNtf notification
 * containing the list of nodes that responded in an INFORM-form.
 *
 * <p>
 * This message allows constraining the maximum number of hops, the discovery may
 * cover. It also allows you to repeatedly send multiple discovery request
 * packets, which can help improve the likelihood of receiving results in case
 * of a lossy network.
 *
 * @see RouteDiscoveryNtf
 */
public class RouteDiscoveryReq extends Message {

  /**
   * With to at -1 the default constructor is documented to discover all routes. The search covers
   * up to 3 hops, with 3 discovery packets sent 20 seconds apart.
   */
  private int to = -1;
  private int maxHops = 3;
  private int count = 3;
  private float interval = 20;

  /**
   * Creates a route discovery request to discover all routes reachable within 3
   * hops.
   */
  public RouteDiscoveryReq() {
    super(Performative.REQUEST);
  }

  /**
   * Same defaults as the no-argument constructor, with the destination stored as given.
   */
  public RouteDiscoveryReq(int to) {
    super(Performative.REQUEST);
    this.to = to;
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
   * Gets the maximum number of hops to search.
   *
   * @return maximum number of hops.
   */
  public int getMaxHops() {
    return maxHops;
  }

  /**
   * Sets the maximum number of hops to search.
   *
   * @param maxHops maximum number of hops.
   */
  public void setMaxHops(int maxHops) {
    this.maxHops = maxHops;
  }

  /**
   * Gets the number of discovery packets to send.
   *
   * @return number of discovery packets to send.
   */
  public int getCount() {
    return count;
  }

  /**
   * Sets the number of discovery packets to send.
   *
   * @param count number of discovery packets to send.
   */
  public void setCount(int count) {
    this.count = count;
  }

  /**
   * Gets the interval between each successive discovery packet.
   *
   * @return the interval between each successive discovery packet (seconds).
   */
  public float getInterval() {
    return interval;
  }

  /**
   * Sets the interval between each successive discovery packet.
   *
   * @param interval the interval between each successive discovery packet
   *        (seconds).
   */
  public void setInterval(float interval) {
    // The interval is in seconds. With count 3 and interval 20, the last packet goes out 40
    // seconds after the first.
    this.interval = interval;
  }

  /**
   * Create friendly string describing the route discovery request.
   */
  @Override
  public String toString() {
    // With defaults this prints "RouteDiscoveryReq:REQUEST[to:-1 maxHops:3 count:3
    // interval:20.0]".
    StringBuffer sb = new StringBuffer();
    sb.append(this.getClass().getSimpleName());
    sb.append(':');
    sb.append(getPerformative());
    sb.append('[');
    sb.append("to:");
    sb.append(to);
    sb.append(" maxHops:");
    sb.append(maxHops);
    sb.append(" count:");
    sb.append(count);
    sb.append(" interval:");
    sb.append(interval);
    sb.append(']');
    return sb.toString();
  }

}
