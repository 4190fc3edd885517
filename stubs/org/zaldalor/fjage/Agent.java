// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class of agents. An agent lives in a container under a name, and runs its behaviours on
 * its own thread: first {@link #init()}, then the behaviours, and {@link #shutdown()} once it is
 * stopped. A behaviour that throws ends the agent through {@link #die(Throwable)}.
 */
public abstract class Agent {

  protected Logger log = Logger.getLogger(getClass().getName());

  private String name = null;
  private Container container = null;
  private volatile AgentState state = AgentState.INIT;
  private final List<Behavior> behaviors = new ArrayList<>();
  private final LinkedList<Message> queue = new LinkedList<>();
  private final Object lock = new Object();

  ////// life cycle

  /** Called on the agent's thread when the agent starts. */
  protected void init() {
  }

  /** Called on the agent's thread when the agent stops. */
  protected void shutdown() {
  }

  /**
   * Called when the agent terminates abnormally, before it stops.
   * @param ex exception that ended the agent.
   */
  protected void die(Throwable ex) {
  }

  void attach(String name, Container container) {
    this.name = name;
    this.container = container;
  }

  /**
   * Starts the agent thread. Behaviours run once the container releases {@code go}, after every
   * agent has counted down {@code inits}.
   */
  void start(CountDownLatch inits, CountDownLatch go) {
    Thread t = new Thread(() -> run(inits, go), name);
    t.start();
  }

  private void run(CountDownLatch inits, CountDownLatch go) {
    AgentLocalRandom.local.set(new AgentLocalRandom());
    try {
      init();
    } catch (Throwable ex) {
      abort(ex);
    }
    if (inits != null) inits.countDown();
    try {
      if (go != null) go.await();
    } catch (InterruptedException ex) {
      stop();
    }
    synchronized (lock) {
      if (state == AgentState.INIT) state = AgentState.RUNNING;
    }
    try {
      while (state == AgentState.RUNNING) {
        if (!runBehaviors()) idle();
      }
    } catch (Throwable ex) {
      abort(ex);
    }
    try {
      shutdown();
    } catch (Throwable ex) {
      log.log(Level.WARNING, "Shutdown of agent "+name+" failed", ex);
    }
    container.remove(this);
  }

  private void abort(Throwable ex) {
    log.log(Level.SEVERE, "Agent "+name+" terminated abnormally", ex);
    try {
      die(ex);
    } catch (Throwable ex1) {
      log.log(Level.WARNING, "Agent "+name+" failed in die()", ex1);
    }
    stop();
  }

  /**
   * Runs each behaviour that is ready, and then one message behaviour on the next message it
   * takes.
   * @return true if anything ran.
   */
  private boolean runBehaviors() {
    boolean ran = false;
    List<Behavior> ready;
    synchronized (lock) {
      ready = new ArrayList<>(behaviors);
    }
    for (Behavior b: ready) {
      if (state != AgentState.RUNNING) return ran;
      if (!b.finished && currentTimeMillis() >= b.wakeAt) {
        b.step();
        if (b.finished) remove(b);
        ran = true;
      }
    }
    MessageBehavior mb = null;
    Message msg = null;
    synchronized (lock) {
      for (Iterator<Message> it = queue.iterator(); it.hasNext() && mb == null; ) {
        msg = it.next();
        mb = taker(msg);
        if (mb != null) it.remove();
      }
    }
    if (mb == null) return ran;
    mb.onReceive(msg);
    return true;
  }

  /** Gets the first message behaviour that takes a message, or null; called holding the lock. */
  private MessageBehavior taker(Message msg) {
    for (Behavior b: behaviors)
      if (b instanceof MessageBehavior && ((MessageBehavior)b).takes(msg)) return (MessageBehavior)b;
    return null;
  }

  /** Waits until a message comes, a behaviour is added or restarted, or a wake-up time is due. */
  private void idle() throws InterruptedException {
    synchronized (lock) {
      long next = Long.MAX_VALUE;
      for (Behavior b: behaviors)
        if (!b.finished) next = Math.min(next, b.wakeAt);
      for (Message m: queue)
        if (taker(m) != null) return;
      if (state != AgentState.RUNNING) return;
      long dt = next == Long.MAX_VALUE ? 0 : next-currentTimeMillis();
      if (next == Long.MAX_VALUE) lock.wait();
      else if (dt > 0) lock.wait(dt);
    }
  }

  void wake() {
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  /**
   * Stops the agent. Its behaviours stop, {@link #shutdown()} is called and it leaves its
   * container.
   */
  public void stop() {
    synchronized (lock) {
      state = AgentState.FINISHED;
      lock.notifyAll();
    }
  }

  public AgentState getState() {
    return state;
  }

  ////// behaviours

  /**
   * Adds a behaviour to the agent.
   * @param b behaviour.
   */
  public void add(Behavior b) {
    b.agent = this;
    b.log = log;
    b.finished = false;
    b.onAdd();
    synchronized (lock) {
      behaviors.add(b);
      lock.notifyAll();
    }
  }

  void remove(Behavior b) {
    synchronized (lock) {
      behaviors.remove(b);
      lock.notifyAll();
    }
  }

  ////// identity, time and place

  public String getName() {
    return name;
  }

  public AgentID getAgentID() {
    return new AgentID(name);
  }

  public Container getContainer() {
    return container;
  }

  public Platform getPlatform() {
    return container == null ? null : container.getPlatform();
  }

  /**
   * Gets the agent time.
   * @return time in milliseconds.
   */
  public long currentTimeMillis() {
    Platform p = getPlatform();
    return p == null ? System.currentTimeMillis() : p.currentTimeMillis();
  }

  /**
   * Blocks the agent for a while. Messages that come meanwhile stay queued.
   * @param millis time in milliseconds.
   */
  public void delay(long millis) {
    long t = currentTimeMillis()+millis;
    synchronized (lock) {
      long dt;
      while (state != AgentState.FINISHED && (dt = t-currentTimeMillis()) > 0) {
        try {
          lock.wait(dt);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  ////// services

  public boolean register(String service) {
    return container.register(service, getAgentID());
  }

  public boolean register(Enum<?> service) {
    return register(Container.serviceName(service));
  }

  public boolean deregister(String service) {
    return container.deregister(service, getAgentID());
  }

  public boolean deregister(Enum<?> service) {
    return deregister(Container.serviceName(service));
  }

  public AgentID agentForService(String service) {
    AgentID[] aids = agentsForService(service);
    return aids.length > 0 ? aids[0] : null;
  }

  public AgentID agentForService(Enum<?> service) {
    return agentForService(Container.serviceName(service));
  }

  public AgentID[] agentsForService(String service) {
    return container.agentsForService(service);
  }

  public AgentID[] agentsForService(Enum<?> service) {
    return agentsForService(Container.serviceName(service));
  }

  ////// topics

  /**
   * Gets this agent's notification topic.
   * @return topic.
   */
  public AgentID topic() {
    return topic(getAgentID());
  }

  /**
   * Gets a named topic.
   * @param topic name of the topic.
   * @return topic.
   */
  public AgentID topic(Enum<?> topic) {
    return new AgentID(Container.serviceName(topic), true);
  }

  /**
   * Gets the topic on which an agent publishes its notifications.
   * @param aid agent, or a topic which is returned as it is.
   * @return topic.
   */
  public AgentID topic(AgentID aid) {
    if (aid.isTopic()) return aid;
    return new AgentID(aid.getName()+"__ntf", true);
  }

  /**
   * Gets a named sub-topic of an agent.
   * @param aid agent.
   * @param subtopic name of the sub-topic.
   * @return topic.
   */
  public AgentID topic(AgentID aid, String subtopic) {
    return new AgentID(aid.getName()+"__"+subtopic+"__ntf", true);
  }

  /**
   * Subscribes to a topic; an agent ID stands for the topic of that agent.
   * @param topic topic or agent.
   */
  public void subscribe(AgentID topic) {
    container.subscribe(topic(topic), this);
  }

  public void unsubscribe(AgentID topic) {
    container.unsubscribe(topic(topic), this);
  }

  ////// messages

  protected void deliver(Message msg) {
    synchronized (lock) {
      queue.add(msg);
      lock.notifyAll();
    }
  }

  /**
   * Sends a message to its recipient, an agent or a topic of this agent's container.
   * @param msg message.
   * @return true if it was delivered.
   */
  public boolean send(Message msg) {
    msg.sender = getAgentID();
    msg.sentAt = currentTimeMillis();
    return container.deliver(msg);
  }

  /**
   * Sends a message to the agent of the recipient's name in every container of the platform,
   * this agent included.
   * @param msg message.
   */
  public void platformSend(Message msg) {
    msg.sender = getAgentID();
    msg.sentAt = currentTimeMillis();
    getPlatform().deliver(msg);
  }

  /**
   * Sends a request and waits for the reply to it. Other messages stay queued.
   * @param msg request.
   * @param timeout timeout in milliseconds.
   * @return reply, or null if none came in time.
   */
  public Message request(Message msg, long timeout) {
    if (!send(msg)) return null;
    String id = msg.getMessageID();
    return receive(m -> id.equals(m.getInReplyTo()), timeout);
  }

  /**
   * Takes the first queued message of a class, waiting for one if need be.
   * @param cls class of the message.
   * @param timeout timeout in milliseconds.
   * @return message, or null if none came in time.
   */
  public Message receive(Class<?> cls, long timeout) {
    return receive(m -> cls.isInstance(m), timeout);
  }

  /**
   * Takes the first queued message that a filter matches, waiting for one if need be.
   * @param filter message filter.
   * @param timeout timeout in milliseconds; -1 waits for ever and 0 does not wait.
   * @return message, or null if none came in time or the wait was interrupted (which leaves the
   *         thread's interrupt flag clear).
   */
  public Message receive(MessageFilter filter, long timeout) {
    long t = System.currentTimeMillis()+timeout;
    synchronized (lock) {
      while (true) {
        for (Iterator<Message> it = queue.iterator(); it.hasNext(); ) {
          Message m = it.next();
          if (filter.matches(m)) {
            it.remove();
            return m;
          }
        }
        long dt = t-System.currentTimeMillis();
        if (state == AgentState.FINISHED || (timeout >= 0 && dt <= 0)) return null;
        try {
          lock.wait(timeout < 0 ? 0 : dt);
        } catch (InterruptedException ex) {
          return null;
        }
      }
    }
  }
}
