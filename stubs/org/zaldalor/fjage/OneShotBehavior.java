// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

/**
 * A behaviour that runs its action once.
 */
public abstract class OneShotBehavior extends Behavior {

  public abstract void action();

  @Override
  void step() {
    finished = true;
    action();
  }
}
