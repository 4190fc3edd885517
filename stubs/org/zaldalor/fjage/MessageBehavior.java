// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

/**
 * A behaviour that is handed the messages that reach its agent. Each message goes to the first
 * message behaviour added to the agent whose filter takes it; a message that no behaviour takes
 * stays queued for {@code receive} and {@code request}.
 */
public abstract class MessageBehavior extends Behavior {

  private final MessageFilter filter;

  public MessageBehavior() {
    this(null);
  }

  protected MessageBehavior(MessageFilter filter) {
    this.filter = filter;
    wakeAt = Long.MAX_VALUE;
  }

  boolean takes(Message msg) {
    return filter == null || filter.matches(msg);
  }

  public abstract void onReceive(Message msg);

  @Override
  void step() {
  }
}
