package org.zaldalor.unet;

import java.util.Arrays;
import java.util.List;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification on the lifecycle topic that an agent has started, with the services it provides.
 */
public class AgentStartNtf extends Message {

  private static final long serialVersionUID = 1L;
  private AgentID aid;
  private List<String> services;

  public AgentStartNtf(UnetAgent agent) {
    super(agent.topic(Topics.LIFECYCLE), Performative.INFORM);
    aid = agent.getAgentID();
    // The services are copied when the notice is built, so services registered later do not show
    // in it.
    services = Arrays.asList(agent.getServices());
  }

  public AgentID getAgentID() {
    return aid;
  }

  /**
   * Checks if the agent provides a service.
   *
   * @param service service name, as the agent registered it.
   * @return true if it provides the service.
   */
  public boolean provides(String service) {
    // Exact string match. An enum service appears as its enum class name, a dot and the constant,
    // as in UnetAgent.register(Enum).
    return services.contains(service);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[" + aid + " " + services + "]";
  }
}
