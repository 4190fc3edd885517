// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

import java.io.Serializable;

/**
 * Identifies an agent, or a topic that agents publish to and subscribe on, by name.
 */
public class AgentID implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final boolean topic;

  public AgentID(String name) {
    this(name, false);
  }

  AgentID(String name, boolean topic) {
    this.name = name;
    this.topic = topic;
  }

  public String getName() {
    return name;
  }

  boolean isTopic() {
    return topic;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof AgentID)) return false;
    AgentID aid = (AgentID)obj;
    return topic == aid.topic && name.equals(aid.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode() + (topic ? 1 : 0);
  }

  @Override
  public String toString() {
    return topic ? "#"+name : name;
  }
}
