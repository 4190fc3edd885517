package org.zaldalor.unet.remote;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.unet.Parameter;
import org.zaldalor.unet.ParameterReq;

/**
 * This extends the ParameterReq class
 * to send a request to set parameter values on a remote node,
 * thereby allowing the remote application to set the parameter without executing any script.
 * Getting parameters is not supported by this request.
 * By default an acknowledgement is requested ('<B>true</B>').
 */
public class RemoteSetParamReq extends ParameterReq {
  private static final long serialVersionUID = 1L;

  private AgentID paramAid;
  /**
   * -1 means no destination has been set yet.
   */
  private int to = -1;
  private boolean ackReq = true;

  /**
   * Default constructor.
   */
  public RemoteSetParamReq() {
    super();
  }

  /**
   * Creates a parameter request message to be sent to a recipient.
   *
   * @param recipient this is recipient message
   */
  public RemoteSetParamReq(AgentID recipient) {
    super(recipient);
  }

  /**
   * Not supported; always throws.
   *
   * @param param the parameter
   */
  @Override
  public ParameterReq get(Parameter param) {
    // Blocks the inherited get so that this request can only set parameters.
    throw new UnsupportedOperationException("use RemoteGetParamReq to get remote parameter");
  }

  /**
   * gets the destination address.
   *
   * @return address.
   */
  public int getTo() {
    return to;
  }

  /**
   * Sets the address of the remote node where parameter has to be set.
   *
   * @param to, address.
   */
  public void setTo(int to) {
    this.to = to;
  }

  /**
   * Gets the parameterId [aid] for the remote node, if specified in the request.
   *
   * @return remoteAgentID
   */
  public AgentID getRemoteAgentID() {
    return paramAid;
  }

  /**
   * Sets the parameterId [aid] that needs to be set for the request.
   * AgentID need to be defined by user based on the remote node configuration.
   *
   * @param parameterid aid for the parameter need to be set.
   */
  public void setRemoteAgentID(AgentID parameterid) {
    // The agent named here must exist on the remote node; nothing is checked locally.
    this.paramAid = parameterid;
  }

  /**
   * checks the ack request is required or not.
   *
   * @return the ackReq, true if acknowledgement is requested.
   */
  public boolean isAckReq() {
    return ackReq;
  }

  /**
   * Configures for acknowledgement from the Node.
   *
   * @param ackReq, to request for ack, from remote node.
   */
  public void setAckReq(boolean ackReq) {
    this.ackReq = ackReq;
  }

  /**
   * to string message
   */
  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append(getClass().getSimpleName() + ":" + perf.toString());
    // paramAid has no default, so agent shows as "null" until setRemoteAgentID is called.
    s.append("[to: " + to + " agent:" + (paramAid == null ? null : paramAid.getName()) + " ");
    boolean first = true;
    // Entries come from the inherited request list, printed as param:value and separated by single
    // spaces.
    for (Entry e : requests) {
      if (!first)
        s.append(' ');
      s.append(e.param);
      s.append(':');
      // A null value prints as '?', the form a get request would take.
      s.append(e.value == null ? '?' : e.value);
      first = false;
    }
    s.append(']');
    return s.toString();
  }

}
