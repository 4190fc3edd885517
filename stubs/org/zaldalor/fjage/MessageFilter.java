// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

/**
 * Selects messages from an agent's queue.
 */
public interface MessageFilter {
  boolean matches(Message msg);
}
