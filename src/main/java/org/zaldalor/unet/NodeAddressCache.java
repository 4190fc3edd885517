package org.zaldalor.unet;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.unet.nodeinfo.NodeInfoParam;

/**
 * Keeps an agent's copy of its node's address. The address is asked of the NODE_INFO agent, whose
 * notifications the owner is subscribed to, so that {@link #update(Message)} keeps the copy
 * current.
 */
public class NodeAddressCache {

  private UnetAgent owner;
  private AgentID node = null;
  private Integer address = null;

  /**
   * Creates a cache for an agent.
   *
   * @param owner agent that uses the address.
   * @param lazy true to ask for the address on first use, false to ask at once (the owner must
   *             be running).
   */
  public NodeAddressCache(UnetAgent owner, boolean lazy) {
    this.owner = owner;
    // The eager lookup sends a blocking request to the NODE_INFO agent, so the owner must already
    // be running.
    if (!lazy) getAddress();
  }

  /**
   * Gets the node address, asking the NODE_INFO agent if it is not known yet.
   *
   * @return node address, or null if unknown.
   */
  public Integer getAddress() {
    if (address != null) return address;
    // The agent is looked up and subscribed to only once. After that, only the address is asked
    // for again.
    if (node == null) {
      node = owner.agentForService(Services.NODE_INFO);
      // There is no NODE_INFO agent yet, so the lookup is tried again on the next call.
      if (node == null) return null;
      owner.subscribe(owner.topic(node));
    }
    Object a = owner.get(node, NodeInfoParam.address);
    // A timeout, a non-integer value or a value of 0 or less leaves the address unknown, so the
    // next call asks again.
    if (a instanceof Integer && (Integer)a > 0) address = (Integer)a;
    return address;
  }

  /**
   * Gets the node address if known, without asking for it.
   *
   * @return node address, or null if unknown.
   */
  public Integer getCachedAddress() {
    return address;
  }

  /**
   * Gets the number of bits of a node address. The NODE_INFO agent does not publish it.
   *
   * @return null, as the address size is unknown.
   */
  public Integer getAddressSize() {
    return null;
  }

  /**
   * Takes a new address from a parameter change notification of the NODE_INFO agent.
   *
   * @param msg any message received by the owner.
   * @return true if the address changed.
   */
  public boolean update(Message msg) {
    // Only notices from the agent found by getAddress count. Before the first lookup, every
    // message is ignored.
    if (!(msg instanceof ParamChangeNtf) || node == null || !node.equals(msg.getSender())) return false;
    Object a = ((ParamChangeNtf)msg).getParamValues().get(NodeInfoParam.address);
    // A repeated value is not a change, and a non-integer value is ignored.
    if (!(a instanceof Integer) || a.equals(address)) return false;
    address = (Integer)a;
    return true;
  }
}
