// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

/**
 * A behaviour that ticks periodically until it is stopped.
 */
public abstract class TickerBehavior extends Behavior {

  private final long period;

  public TickerBehavior(long millis) {
    period = millis;
  }

  @Override
  void onAdd() {
    wakeAt = agent.currentTimeMillis()+period;
  }

  public abstract void onTick();

  @Override
  void step() {
    wakeAt = agent.currentTimeMillis()+period;
    onTick();
  }
}
