// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

/**
 * A source of time, in milliseconds.
 */
public interface TimestampProvider {
  long currentTimeMillis();
}
