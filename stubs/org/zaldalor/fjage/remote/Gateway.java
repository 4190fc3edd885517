// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage.remote;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Container;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Platform;

/**
 * Access to the agents of a container from outside them: in the same program, or over a TCP
 * connection or a serial line to a container that accepts gateway connections. The gateway is an
 * agent of that container; what reaches it stays queued for {@link #receive} and
 * {@link #request}. Over a connection, each call is run on the container's side and its result
 * sent back, and the messages that reach the gateway are sent across as they come, as Java
 * serialized objects.
 */
public class Gateway {

  private static final Logger log = Logger.getLogger(Gateway.class.getName());
  private static final AtomicInteger count = new AtomicInteger();

  /** The agent that holds what reaches the gateway. */
  private static class Inbox extends Agent {
    void put(Message msg) {
      deliver(msg);
    }
  }

  private final Inbox inbox = new Inbox();
  private Container container = null;
  private ObjectOutputStream out = null;
  private Closeable conn = null;
  private final Map<Integer,Object> results = new HashMap<>();
  private int calls = 0;
  private volatile boolean open = true;

  /**
   * Opens a gateway in a container of this program.
   * @param container container.
   */
  public Gateway(Container container) {
    this.container = container;
    container.add("gateway"+count.incrementAndGet(), inbox);
  }

  /**
   * Connects to a container that accepts gateway connections on a TCP port.
   * @param hostname host name.
   * @param port TCP port.
   * @throws IOException if the connection fails.
   */
  public Gateway(String hostname, int port) throws IOException {
    Socket s = new Socket(hostname, port);
    connect(s.getInputStream(), s.getOutputStream(), s);
  }

  /**
   * Connects to a container through a serial line.
   * @param devname serial device.
   * @param baud baud rate.
   * @param settings data bits, parity (N, O or E) and stop bits, such as "8N1".
   * @throws IOException if the device cannot be opened.
   */
  public Gateway(String devname, int baud, String settings) throws IOException {
    SerialPort sp;
    try {
      sp = SerialPort.getCommPort(devname);
    } catch (SerialPortInvalidPortException ex) {
      throw new IOException("No serial port "+devname, ex);
    }
    sp.setComPortParameters(baud, settings.charAt(0)-'0',
      settings.charAt(2) == '2' ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, "NOE".indexOf(settings.charAt(1)));
    sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
    if (!sp.openPort()) throw new IOException("Unable to open "+devname);
    connect(sp.getInputStream(), sp.getOutputStream(), sp::closePort);
  }

  private void connect(InputStream is, OutputStream os, Closeable conn) throws IOException {
    this.conn = conn;
    out = new ObjectOutputStream(os);
    out.flush();
    ObjectInputStream in = new ObjectInputStream(is);
    Thread t = new Thread(() -> {
      try {
        while (true) {
          Object obj = in.readObject();
          if (obj instanceof Message) inbox.put((Message)obj);
          else synchronized (results) {
            Object[] rsp = (Object[])obj;
            results.put((Integer)rsp[0], rsp[1]);
            results.notifyAll();
          }
        }
      } catch (IOException | ClassNotFoundException ex) {
        close();
      }
    }, "gateway");
    t.setDaemon(true);
    t.start();
  }

  /**
   * Serves a gateway connection to a container: runs the calls that come in on a gateway of the
   * container, and sends out what reaches it, until the connection ends.
   * @param container container.
   * @param is input of the connection.
   * @param os output of the connection.
   */
  public static void serve(Container container, InputStream is, OutputStream os) {
    Gateway gw = new Gateway(container);
    try {
      ObjectOutputStream out = new ObjectOutputStream(os);
      out.flush();
      ObjectInputStream in = new ObjectInputStream(is);
      Thread t = new Thread(() -> {
        Message msg;
        while ((msg = gw.inbox.receive(m -> true, -1)) != null)
          write(out, msg);
        try {
          out.close();
        } catch (IOException ex) {
          log.fine("Gateway close failed: "+ex);
        }
      }, "gateway");
      t.setDaemon(true);
      t.start();
      while (true) {
        Object[] call = (Object[])in.readObject();
        write(out, new Object[] { call[0], gw.call((String)call[1], (Class<?>)call[2], call[3]) });
      }
    } catch (IOException | ClassNotFoundException ex) {
      gw.close();
    }
  }

  private static void write(ObjectOutputStream out, Object obj) {
    synchronized (out) {
      try {
        out.writeObject(obj);
        out.reset();
        out.flush();
      } catch (IOException ex) {
        log.fine("Gateway write failed: "+ex);
      }
    }
  }

  /**
   * Runs a call of the gateway agent with one argument, here or on the container's side.
   */
  private Object call(String name, Class<?> type, Object arg) {
    if (out == null) {
      try {
        return Agent.class.getMethod(name, type).invoke(inbox, arg);
      } catch (InvocationTargetException ex) {
        throw new RuntimeException(ex.getCause());
      } catch (ReflectiveOperationException ex) {
        throw new RuntimeException(ex);
      }
    }
    synchronized (results) {
      int id = ++calls;
      write(out, new Object[] { id, name, type, arg });
      while (open && !results.containsKey(id)) {
        try {
          results.wait();
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
      return results.remove(id);
    }
  }

  public boolean send(Message msg) {
    return Boolean.TRUE.equals(call("send", Message.class, msg));
  }

  public Message request(Message msg, long timeout) {
    if (!send(msg)) return null;
    String id = msg.getMessageID();
    return inbox.receive(m -> id.equals(m.getInReplyTo()), timeout);
  }

  /**
   * Takes the first message of a class that reached the gateway.
   * @param cls class of the message.
   * @param timeout timeout in milliseconds; -1 waits until a message comes, 0 does not wait.
   * @return message, or null if none came in time, the thread was interrupted or the gateway closed.
   */
  public Message receive(Class<?> cls, long timeout) {
    return inbox.receive(cls, timeout);
  }

  public AgentID agentForService(String service) {
    return (AgentID)call("agentForService", String.class, service);
  }

  public AgentID agentForService(Enum<?> service) {
    return (AgentID)call("agentForService", Enum.class, service);
  }

  public AgentID[] agentsForService(String service) {
    return (AgentID[])call("agentsForService", String.class, service);
  }

  public AgentID[] agentsForService(Enum<?> service) {
    return (AgentID[])call("agentsForService", Enum.class, service);
  }

  public AgentID agent(String name) {
    return new AgentID(name);
  }

  public AgentID topic(AgentID aid) {
    return (AgentID)call("topic", AgentID.class, aid);
  }

  public AgentID topic(Enum<?> topic) {
    return (AgentID)call("topic", Enum.class, topic);
  }

  public void subscribe(AgentID topic) {
    call("subscribe", AgentID.class, topic);
  }

  /**
   * Gets the platform of the container; over a connection, a real-time platform of this program,
   * which keeps the same time.
   * @return platform.
   */
  public Platform getPlatform() {
    return container != null ? container.getPlatform() : new Platform();
  }

  /**
   * Closes the gateway: it leaves its container, or its connection is closed.
   */
  public void close() {
    open = false;
    inbox.stop();
    synchronized (results) {
      results.notifyAll();
    }
    try {
      if (conn != null) conn.close();
    } catch (IOException ex) {
      log.fine("Gateway close failed: "+ex);
    }
  }
}
