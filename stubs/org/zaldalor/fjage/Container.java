// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.zaldalor.fjage.remote.Gateway;

/**
 * A container of named agents, with the services they register and the topics they subscribe to.
 * When the container starts, every agent runs its {@code init()} before any runs a behaviour; an
 * agent added later starts at once.
 */
public class Container {

  private final String name;
  private final Platform platform;
  private final Map<String,Agent> agents = new LinkedHashMap<>();
  private final Map<String,List<AgentID>> services = new LinkedHashMap<>();
  private final Map<AgentID,Set<Agent>> subscribers = new LinkedHashMap<>();
  private boolean running = false;
  private ServerSocket server = null;

  public Container(Platform platform, String name) {
    this.platform = platform;
    this.name = name;
    platform.add(this);
  }

  public String getName() {
    return name;
  }

  public Platform getPlatform() {
    return platform;
  }

  /**
   * Adds an agent under a name, and starts it if the container is running.
   * @param name name of the agent.
   * @param agent agent.
   * @return agent ID, or null if the name is taken.
   */
  public AgentID add(String name, Agent agent) {
    synchronized (this) {
      if (agents.containsKey(name)) return null;
      agent.attach(name, this);
      agents.put(name, agent);
      if (!running) return agent.getAgentID();
    }
    agent.start(null, null);
    return agent.getAgentID();
  }

  public Agent getAgent(AgentID aid) {
    synchronized (this) {
      return agents.get(aid.getName());
    }
  }

  public AgentID[] getAgents() {
    synchronized (this) {
      List<AgentID> aids = new ArrayList<>();
      for (Agent a: agents.values())
        aids.add(a.getAgentID());
      return aids.toArray(new AgentID[0]);
    }
  }

  /**
   * Starts the agents: all of them run {@code init()}, then their behaviours.
   */
  public void start() {
    List<Agent> list;
    synchronized (this) {
      running = true;
      list = new ArrayList<>(agents.values());
    }
    CountDownLatch inits = new CountDownLatch(list.size());
    CountDownLatch go = new CountDownLatch(1);
    for (Agent a: list)
      a.start(inits, go);
    try {
      inits.await();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    go.countDown();
  }

  /**
   * Accepts gateway connections on a TCP port of this machine (the loopback interface), until the
   * container shuts down.
   * @param port TCP port, or 0 for any free port.
   * @return the TCP port.
   * @throws IOException if the port cannot be opened.
   */
  public int listen(int port) throws IOException {
    ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    server = ss;
    Thread t = new Thread(() -> {
      while (!ss.isClosed()) {
        try {
          Socket s = ss.accept();
          Thread c = new Thread(() -> {
            try (s) {
              Gateway.serve(this, s.getInputStream(), s.getOutputStream());
            } catch (IOException ex) {
              // the connection is over
            }
          }, name+" gateway");
          c.setDaemon(true);
          c.start();
        } catch (IOException ex) {
          // the server socket is closed
        }
      }
    }, name+" server");
    t.setDaemon(true);
    t.start();
    return ss.getLocalPort();
  }

  /**
   * Stops every agent of the container, and stops accepting gateway connections.
   */
  public void shutdown() {
    List<Agent> list;
    synchronized (this) {
      running = false;
      list = new ArrayList<>(agents.values());
      try {
        if (server != null) server.close();
      } catch (IOException ex) {
        // already closed
      }
    }
    for (Agent a: list)
      a.stop();
  }

  synchronized void remove(Agent agent) {
    if (agents.get(agent.getName()) != agent) return;
    agents.remove(agent.getName());
    for (List<AgentID> aids: services.values())
      aids.remove(agent.getAgentID());
    for (Set<Agent> subs: subscribers.values())
      subs.remove(agent);
  }

  ////// services

  static String serviceName(Enum<?> e) {
    return e.getClass().getName()+"."+e;
  }

  synchronized boolean register(String service, AgentID aid) {
    List<AgentID> aids = services.computeIfAbsent(service, s -> new ArrayList<>());
    if (aids.contains(aid)) return false;
    return aids.add(aid);
  }

  synchronized boolean deregister(String service, AgentID aid) {
    List<AgentID> aids = services.get(service);
    return aids != null && aids.remove(aid);
  }

  synchronized AgentID[] agentsForService(String service) {
    // in the order the agents were added, whichever registered first
    List<AgentID> aids = services.getOrDefault(service, List.of());
    return agents.values().stream().map(Agent::getAgentID).filter(aids::contains).toArray(AgentID[]::new);
  }

  ////// topics and delivery

  synchronized void subscribe(AgentID topic, Agent agent) {
    subscribers.computeIfAbsent(topic, t -> new HashSet<>()).add(agent);
  }

  synchronized void unsubscribe(AgentID topic, Agent agent) {
    Set<Agent> subs = subscribers.get(topic);
    if (subs != null) subs.remove(agent);
  }

  /**
   * Delivers a message to its recipient in this container: an agent, or every subscriber of a
   * topic.
   * @param msg message.
   * @return true if the recipient is a topic or an agent of this container.
   */
  boolean deliver(Message msg) {
    AgentID to = msg.getRecipient();
    if (to == null) return false;
    List<Agent> list = new ArrayList<>();
    synchronized (this) {
      if (to.isTopic()) {
        Set<Agent> subs = subscribers.get(to);
        if (subs != null) list.addAll(subs);
      } else {
        Agent a = agents.get(to.getName());
        if (a == null) return false;
        list.add(a);
      }
    }
    for (Agent a: list)
      a.deliver(msg);
    return true;
  }
}
