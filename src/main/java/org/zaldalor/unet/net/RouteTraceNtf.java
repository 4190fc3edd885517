package org.zaldalor.unet.net;

import java.util.List;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Route tracing response. This message indicates the route taken from sender to
 * destination in response to a previously sent DatagramTraceReq message.
 *
 * <p>
 * This message is a subclass of the fjage Message, with performative INFORM,
 * and should be properly initialized.
 *
 * <p>
 * Route tracing responses are sent as replies to DatagramTraceReq messages.
 *
 * @see DatagramTraceReq
 */
public class RouteTraceNtf extends Message {

  /**
   * to starts at -1 and trace at null until set.
   */
  private int to = -1;
  private List<Integer> trace = null;

  /**
   * Creates a route tracing response.
   */
  public RouteTraceNtf() {
    super(Performative.INFORM);
  }

  /**
   * Creates the notification as a reply to the given request, as trace requests expect.
   */
  public RouteTraceNtf(Message req) {
    super(req, Performative.INFORM);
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
   * Gets the route taken to reach the node.
   *
   * @return Route taken to reach the node.
   */
  public List<Integer> getTrace() {
    return trace;
  }

  /**
   * Sets the route taken to reach the node.
   *
   * @param trace Route taken to reach the node.
   */
  public void setTrace(List<Integer> trace) {
    // Stores the caller's list itself, not a copy.
    this.trace = trace;
  }

  /**
   * Create friendly string describing the route tracing response.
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
    // The trace is left out when null. Hops are joined by '-', so [3, 8, 2] prints "trace:3-8-2".
    if (trace != null) {
      sb.append(" trace:");
      boolean first = true;
      for (int n : trace) {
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
