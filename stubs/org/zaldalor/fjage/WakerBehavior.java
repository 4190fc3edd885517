// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

/**
 * A behaviour that runs once, a given time after it is added to an agent.
 */
public abstract class WakerBehavior extends Behavior {

  private final long millis;

  public WakerBehavior(long millis) {
    this.millis = millis;
  }

  @Override
  void onAdd() {
    wakeAt = agent.currentTimeMillis()+millis;
  }

  /**
   * Gets the agent time at which the behaviour wakes up.
   * @return wake-up time in milliseconds.
   */
  public long getWakeupTime() {
    return wakeAt;
  }

  public abstract void onWake();

  @Override
  void step() {
    finished = true;
    onWake();
  }
}
