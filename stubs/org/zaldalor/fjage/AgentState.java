// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

/**
 * Life cycle states of an agent.
 */
public enum AgentState {
  INIT, RUNNING, FINISHED
}
