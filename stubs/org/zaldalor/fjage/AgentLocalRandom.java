// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

import java.util.Random;

/**
 * A random number generator of the agent running on the current thread.
 */
public class AgentLocalRandom extends Random {

  private static final long serialVersionUID = 1L;
  private static final AgentLocalRandom shared = new AgentLocalRandom();
  static final ThreadLocal<AgentLocalRandom> local = new ThreadLocal<>();

  /**
   * Gets the generator of the agent running on this thread, or a shared one off agent threads.
   * @return random number generator.
   */
  public static AgentLocalRandom current() {
    AgentLocalRandom r = local.get();
    return r == null ? shared : r;
  }

  /**
   * Draws a number uniformly from a range.
   * @param lo lower end of the range.
   * @param hi upper end of the range.
   * @return random number.
   */
  public double nextDouble(double lo, double hi) {
    return lo+(hi-lo)*nextDouble();
  }

  /**
   * Draws a number from the exponential distribution with mean 1.
   * @return random number.
   */
  public double nextExp() {
    return -Math.log(1-nextDouble());
  }
}
