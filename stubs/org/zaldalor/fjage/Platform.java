// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

import java.util.ArrayList;
import java.util.List;

/**
 * A real-time platform holding containers of agents.
 */
public class Platform implements TimestampProvider {

  private final List<Container> containers = new ArrayList<>();
  private volatile boolean running = false;

  synchronized void add(Container container) {
    containers.add(container);
  }

  private synchronized List<Container> containers() {
    return new ArrayList<>(containers);
  }

  /**
   * Gets the platform time.
   * @return time in milliseconds.
   */
  @Override
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Starts the agents of every container.
   */
  public void start() {
    running = true;
    for (Container c: containers())
      c.start();
  }

  /**
   * Stops the agents of every container.
   */
  public void shutdown() {
    running = false;
    for (Container c: containers())
      c.shutdown();
  }

  /**
   * Delivers a message to the agent of the recipient's name in every container.
   * @param msg message.
   */
  void deliver(Message msg) {
    for (Container c: containers())
      c.deliver(msg);
  }
}
