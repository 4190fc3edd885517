package org.zaldalor.unet;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification on the lifecycle topic that an agent has terminated, with its name and class.
 */
public class AgentTerminationNtf extends Message {

  private static final long serialVersionUID = 1L;
  private AgentID aid;
  private String className;

  public AgentTerminationNtf(UnetAgent agent) {
    super(agent.topic(Topics.LIFECYCLE), Performative.INFORM);
    aid = agent.getAgentID();
    // Uses the runtime class, so a subclass agent reports its own class name rather than
    // UnetAgent.
    className = agent.getClass().getName();
  }

  public AgentID getAgentID() {
    return aid;
  }

  public String getAgentClassName() {
    return className;
  }

  /**
   * Gets the class of the agent.
   *
   * @return agent class, or null if it cannot be found.
   */
  public Class<?> getAgentClass() {
    // Loaded by name, so this gives null wherever that class is not visible to this class's
    // loader.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      return null;
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[" + aid + " " + className + "]";
  }
}
