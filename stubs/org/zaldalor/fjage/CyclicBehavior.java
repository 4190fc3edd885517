// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

/**
 * A behaviour that runs its action again and again, until it blocks or is stopped.
 */
public abstract class CyclicBehavior extends Behavior {

  public abstract void action();

  @Override
  void step() {
    action();
  }
}
