package org.zaldalor.unet.remote;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.ParameterReq;

/**
 * A request to set a set of parameters on a remote node.
 */
public class RemoteSetParamReq extends ParameterReq {

  private static final long serialVersionUID = 1L;
  private AgentID paramAid;
  /**
   * Stays -1 until setTo is called.
   */
  private int to = -1;
  /**
   * Acknowledgment is requested unless setAckReq(false) is called.
   */
  private boolean ackReq = true;

  public RemoteSetParamReq() {
    super();
  }

  public RemoteSetParamReq(AgentID recipient) {
    super(recipient);
  }

  /**
   * This request only writes remote values, so get is refused and reads go through
   * RemoteGetParamReq.
   */
  @Override
  public ParameterReq get(Parameter param) {
    throw new UnsupportedOperationException("use RemoteGetParamReq to get remote parameter");
  }

  public int getTo() {
    return to;
  }

  public void setTo(int destination) {
    to = destination;
  }

/**
   * Gets the agent id on the remote node.
   *
   * @return parameter agent id.
   */
  public AgentID getRemoteAgentID() {
    return paramAid;
  }

  /**
   * Sets the agent id on remote node.
   *
   * @param paramAid parameter agent id on remote node.
   */
  public void setRemoteAgentID(AgentID paramAid) {
    this.paramAid = paramAid;
  }

  /**
   * Checks if acknowledgment is required.
   *
   * @return true if acknowledgment is required, false otherwise.
   */
  public boolean isAckReq() {
    return ackReq;
  }

  /**
   * Requests remote node to acknowledge reception of set parameter requests.
   *
   * @param ackReq true to request acknowledgment, false otherwise.
   */
  public void setAckReq(boolean ackReq) {
    this.ackReq = ackReq;
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append(this.getClass().getSimpleName() + ":" + perf.toString());
        // Unlike RemoteGetParamReq, the bracketed part is always printed, with agent shown as
        // "null" when no remote agent is set.
        s.append("[to: " + to + " agent:" + (paramAid == null ? null : paramAid.getName()) + " ");
    boolean first = true;
    for (Entry e: requests()) {
      if (!first) s.append(' ');
      s.append(e.param);
      s.append(':');
      Object evalue = e.getValue();
      // A parameter without a value prints as '?'.
      s.append(evalue == null ? '?' : evalue);
      first = false;
    }
    s.append(']');
    return s.toString();
  }

}
