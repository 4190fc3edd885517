package org.zaldalor.unet;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Asks an agent whether it has a capability. The agent answers CONFIRM or DISCONFIRM, or with a
 * {@link CapabilityListRsp} of all its capabilities when no capability is named.
 */
public class CapabilityReq extends Message {

  private static final long serialVersionUID = 1L;
  private Capability cap;

  /**
   * QUERY_IF request to an agent.
   *
   * @param recipient agent to query.
   * @param cap capability to ask about, or null for the list of all capabilities.
   */
  public CapabilityReq(AgentID recipient, Capability cap) {
    // QUERY_IF sends this to processQuery first. The built-in capability answer applies only when
    // that returns null.
    super(recipient, Performative.QUERY_IF);
    this.cap = cap;
  }

  public Capability getCapability() {
    return cap;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[" + cap + "]";
  }
}
