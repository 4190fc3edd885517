// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

import java.util.logging.Logger;

/**
 * Base class of the behaviours that an agent runs on its own thread. A behaviour is ready to run
 * once the agent time reaches its wake-up time; {@code block} puts it off, {@code restart} makes
 * it ready again.
 */
public abstract class Behavior {

  protected Agent agent = null;
  protected Logger log = Logger.getLogger(getClass().getName());

  volatile long wakeAt = 0;
  volatile boolean finished = false;

  /** Called when the behaviour is added to an agent. */
  void onAdd() {
  }

  /** Runs one step of the behaviour on the agent thread. */
  abstract void step();

  /**
   * Suspends the behaviour until {@link #restart()} is called.
   */
  public void block() {
    wakeAt = Long.MAX_VALUE;
  }

  /**
   * Suspends the behaviour until {@link #restart()} is called or the time has passed.
   * @param millis time in milliseconds.
   */
  public void block(long millis) {
    wakeAt = agent.currentTimeMillis()+millis;
  }

  /**
   * Makes a blocked behaviour ready to run again.
   */
  public void restart() {
    wakeAt = 0;
    if (agent != null) agent.wake();
  }

  /**
   * Checks if the behaviour has ended, or has been stopped.
   * @return true if it will not run again.
   */
  public boolean done() {
    return finished;
  }

  /**
   * Ends the behaviour and removes it from its agent.
   */
  public void stop() {
    finished = true;
    if (agent != null) agent.remove(this);
  }
}
