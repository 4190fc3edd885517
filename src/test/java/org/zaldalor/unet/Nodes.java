package org.zaldalor.unet;

import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Container;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.fjage.param.ParameterReq;
import org.zaldalor.fjage.param.ParameterRsp;

/**
 * Test helper: probe agents that tests send and receive through, in a node's container.
 */
public class Nodes {

  private static int probes = 0;

  /**
   * Adds an agent with no behaviours to a container: what reaches it stays queued for the test's
   * {@code request} and {@code receive} calls.
   */
  public static Agent probe(Container c) {
    Agent a = new Agent() {};
    c.add("probe"+(++probes), a);
    return a;
  }

  /** Asks an agent for parameters, at an index (-1 for none), and returns the reply. */
  public static ParameterRsp get(Agent probe, String agent, int index, Parameter... params) {
    ParameterReq req = new ParameterReq(new AgentID(agent));
    for (Parameter p: params) req.get(p);
    req.setIndex(index);
    return (ParameterRsp)probe.request(req, 5000);
  }

  /** Sets a parameter of an agent, at an index (-1 for none), and returns the value read back. */
  public static Object set(Agent probe, String agent, int index, Parameter p, Object v) {
    ParameterReq req = new ParameterReq(new AgentID(agent)).set(p, v);
    req.setIndex(index);
    Message rsp = probe.request(req, 5000);
    return ((ParameterRsp)rsp).get(p);
  }
}
