package org.zaldalor.unet.api;

import java.io.Closeable;
import java.io.IOException;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Container;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.Platform;
import org.zaldalor.fjage.param.ParameterReq;
import org.zaldalor.fjage.param.ParameterRsp;
import org.zaldalor.fjage.remote.Gateway;
import org.zaldalor.fjage.shell.BaseGroovyScript;
import org.zaldalor.unet.DatagramNtf;
import org.zaldalor.unet.DatagramReq;
import org.zaldalor.unet.Protocol;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.Topics;
import org.zaldalor.unet.addr.AddressResolutionReq;
import org.zaldalor.unet.addr.AddressResolutionRsp;
import org.zaldalor.unet.nodeinfo.NodeInfoParam;

/**
 * The UnetSocket class represents a UnetStack client-server endpoint,
 * and provides methods used by UnetStack applications to send and
 * receive datagrams (DatagramReq/DatagramNtf messages).
 * <p>
 * Note that this class simply wraps the services of a fjåge Gateway and
 * dynamically resolves the agent to send datagrams to, using the first
 * available agent providing the TRANSPORT, ROUTING, LINK, PHYSICAL or
 * DATAGRAM service, in that order.
 */
public class UnetSocket implements Closeable {

  /**
   * Every gateway request in this class waits at most 1000 ms. A slower or missing reply is
   * treated as failure: send returns false, and the lookups return -1 or null.
   */
  protected static final long REQUEST_TIMEOUT = 1000;
  protected static final int NON_BLOCKING = 0;
  protected static final int BLOCKING = -1;

  protected Gateway gw;
  /**
   * Valid bound values are 0 or 32-63, which bind() enforces. Any negative value means unbound.
   */
  protected int     localProtocol  = -1;  // -1 when not bound
  protected int     remoteAddress  = -1;  // -1 when not connected
  protected int     remoteProtocol = 0;
  /**
   * setTimeout() maps every negative value to -1, so only -1, 0 or a positive value is ever stored
   * here.
   */
  protected long    timeout        = BLOCKING;  // timeout in msec for reads (-ve for blocking, 0 for non-blocking)
  /**
   * The first agent found for sending is cached here and reused on later sends. It is never looked
   * up again while the socket is open.
   */
  protected AgentID provider       = null;
  /**
   * This is set only while receive() runs, so that cancel() knows which thread to interrupt.
   */
  protected Thread  waiting        = null;

  ///////// Constructors and basic socket methods

  /**
   * Creates a local socket in a fjåge container.
   *
   * @param container fjåge container.
   */
  public UnetSocket(Container container) {
    gw = new Gateway(container);
    // init() subscribes to the DATAGRAM topics so that incoming DatagramNtf messages reach this
    // gateway for receive().
    init();
  }

  /**
   * Opens a connection to a TCP server.
   *
   * @param hostname host name of the TCP server
   * @param port port number of the TCP server
   * @throws IOException if the connection could not be opened
   */
  public UnetSocket(String hostname, int port) throws IOException {
    gw = new Gateway(hostname, port);
    init();
  }

  /**
   * Opens a connection to a serial server.
   *
   * @param devname device name of the serial port (e.g. "/dev/ttyUSB0")
   * @param baud baud rate of the serial port
   * @param settings settings of the serial port (e.g. "8N1")
   * @throws IOException if the connection could not be opened
   */
  public UnetSocket(String devname, int baud, String settings) throws IOException {
    gw = new Gateway(devname, baud, settings);
    init();
  }

  /**
   * Creates a local socket in a script (script_agent).
   *
   * @param script base Groovy script.
   */
  public UnetSocket(BaseGroovyScript script) {
    gw = new Gateway(script.getContainer());
    init();
  }

  /**
   * Subscribes to topics of DATAGRAM services, if present.
   */
  protected void init() {
    AgentID[] alist = gw.agentsForService(Services.DATAGRAM);
    for (AgentID a: alist) {
      // Agents present at construction are subscribed here; those that appear later are heard on
      // the DATAGRAM topic below.
      gw.subscribe(gw.topic(a));
    }
    gw.subscribe(gw.topic(Topics.DATAGRAM));  // the links publish received datagrams on this topic
  }

  /**
   * Closes the socket, and frees up any resources.
   */
  @Override
  public void close() {
    // Closing twice is harmless. Because gw becomes null, later calls return false, null or -1
    // instead of throwing.
    if (gw == null)
      return;
    gw.close();
    gw = null;
  }

  /**
   * Checks if the socket is closed.
   *
   * @return true if the socket is closed, false otherwise.
   */
  public boolean isClosed() {
    return gw == null;
  }

  /////////// transport level methods

  /**
   * Bind the local socket to a protocol.
   *
   * @param protocol local protocol to bind socket (0 or 32-63).
   * @return true if the bind was successful, false otherwise
   */
  public boolean bind(int protocol) {
    // Protocols 1-31 are reserved and are refused. For example, bind(31) returns false and
    // bind(32) returns true.
    if (protocol != Protocol.DATA && (protocol < Protocol.USER || protocol > Protocol.MAX))
      return false;
    localProtocol = protocol;
    return true;
  }

  /**
   * Unbinds the socket from a local protocol.
   */
  public void unbind() {
    localProtocol = -1;
  }

  /**
   * Checks if the socket is bound to a local protocol.
   *
   * @return true if the socket is bound to a local protocol, false otherwise.
   */
  public boolean isBound() {
    return localProtocol >= 0;
  }

  /**
   * Connects the socket to a remote address and protocol. Subsequent calls
   * to send(byte[]) use this remote address and protocol, unless another
   * connection is formed (with or without a disconnect()).
   *
   * @param to remote address to be connected to
   * @param protocol remote protocol to be connected to (0 or 32-63)
   * @return true if the connection was successful
   */
  public boolean connect(int to, int protocol) {
    // A negative address is refused, since -1 marks the unconnected state.
    if (to < 0 || (protocol != Protocol.DATA && (protocol < Protocol.USER || protocol > Protocol.MAX)))
      return false;
    remoteAddress  = to;
    remoteProtocol = protocol;
    return true;
  }

  /**
   * Disconnects the socket from the remote address.
   */
  public void disconnect() {
    remoteAddress  = -1;
    remoteProtocol = 0;
  }

  /**
   * Checks if the socket is connected to a remote address.
   *
   * @return true if the socket is connected to a remote address, false otherwise.
   */
  public boolean isConnected() {
    return remoteAddress >= 0;
  }

  /**
   * Gets the local address of the socket.
   *
   * @return the local address of the socket, or -1 if it is not available.
   */
  public int getLocalAddress() {
    if (gw == null)
      return -1;
    AgentID nodeinfo = gw.agentForService(Services.NODE_INFO);
    if (nodeinfo == null)
      return -1;
    ParameterReq req = new ParameterReq(nodeinfo);
    req.get(NodeInfoParam.address);
    // A null reply here means the request timed out after REQUEST_TIMEOUT.
    ParameterRsp rsp = (ParameterRsp)gw.request(req, REQUEST_TIMEOUT);
    if (rsp == null)
      return -1;
    // The value is read as a Number so that any numeric type in the reply converts to int.
    return ((Number)rsp.get(NodeInfoParam.address)).intValue();
  }

  /**
   * Gets the local protocol of the socket.
   *
   * @return the local protocol of the socket, or -1 if it is not set.
   */
  public int getLocalProtocol() {
    return localProtocol;
  }

  /**
   * Gets the remote address of the socket.
   *
   * @return the remote address of the socket, or -1 if it is not set.
   */
  public int getRemoteAddress() {
    return remoteAddress;
  }

  /**
   * Gets the remote protocol of the socket.
   *
   * @return the remote protocol of the socket, or 0 if it is not set.
   */
  public int getRemoteProtocol() {
    return remoteProtocol;
  }

  /**
   * Sets the timeout for reads. By default there is no timeout, and
   * a receive() call will block until a datagram is received. If a
   * timeout is set, receive() will block for at most the specified timeout
   * before returning null.
   *
   * @param ms timeout in milliseconds (0 for non-blocking, negative for blocking)
   */
  public void setTimeout(long ms) {
    // All negative values collapse to BLOCKING, so getTimeout() reports -1 for any of them.
    if (ms < 0)
      ms = BLOCKING;
    timeout = ms;
  }

  /**
   * Gets the timeout for reads. By default there is no timeout, and
   * a receive() call will block until a datagram is received. If a
   * timeout is set, receive() will block for at most the specified timeout
   * before returning null.
   *
   * @return timeout in milliseconds (0 for non-blocking, -1 for blocking)
   */
  public long getTimeout() {
    return timeout;
  }

  /**
   * Sends a datagram over the socket, based on previous socket connect()
   * parameters.
   *
   * @param data payload to send
   * @return true if the packet was queued for delivery, false otherwise.
   */
  public boolean send(byte[] data) {
    // Without connect() there is no destination, so the send fails before any request is built.
    if (remoteAddress < 0)
      return false;
    DatagramReq req = new DatagramReq();
    req.setData(data);
    req.setTo(remoteAddress);
    req.setProtocol(remoteProtocol);
    return send(req);
  }

  /**
   * Sends a datagram over the socket to a specified recipient.
   *
   * @param data payload to send
   * @param to recipient address of the datagram
   * @return true if the packet was queued for delivery, false otherwise.
   */
  public boolean send(byte[] data, int to) {
    DatagramReq req = new DatagramReq();
    req.setData(data);
    req.setTo(to);
    // This uses the connected protocol even when the socket is not connected. After disconnect()
    // that protocol is 0.
    req.setProtocol(remoteProtocol);
    return send(req);
  }

  /**
   * Sends a datagram over the socket to a specified recipient with a specified protocol.
   *
   * @param data payload to send
   * @param to recipient address of the datagram
   * @param protocol protocol of the datagram
   * @return true if the packet was queued for delivery, false otherwise.
   */
  public boolean send(byte[] data, int to, int protocol) {
    DatagramReq req = new DatagramReq();
    req.setData(data);
    req.setTo(to);
    req.setProtocol(protocol);
    return send(req);
  }

  /**
   * Sends a datagram over the socket using the provided DatagramReq message
   * (for full datagram control).
   *
   * @param req datagram request
   * @return true if the packet was queued for delivery, false otherwise.
   */
  public boolean send(DatagramReq req) {
    if (gw == null)
      return false;

    // The same protocol rule as bind() applies: 0 or 32-63 only.
    int protocol = req.getProtocol();
    if (protocol != Protocol.DATA && (protocol < Protocol.USER || protocol > Protocol.MAX))
      return false;

    // A recipient already set on the request is kept. Otherwise the first available agent is
    // chosen, in the order TRANSPORT, ROUTING, LINK, PHYSICAL, DATAGRAM.
    if (req.getRecipient() == null) {
      if (provider == null)
        provider = gw.agentForService(Services.TRANSPORT);
      if (provider == null)
        provider = gw.agentForService(Services.ROUTING);
      if (provider == null)
        provider = gw.agentForService(Services.LINK);
      if (provider == null)
        provider = gw.agentForService(Services.PHYSICAL);
      if (provider == null)
        provider = gw.agentForService(Services.DATAGRAM);
      if (provider == null)
        return false;
      req.setRecipient(provider);
    }
    // Only an AGREE reply counts as queued. A refusal, any other reply, or a timeout gives false.
    Message rsp = gw.request(req, REQUEST_TIMEOUT);
    return rsp != null && rsp.getPerformative() == Performative.AGREE;
  }

  /**
   * Receives a datagram over the socket.
   * Depending on the timeout setting, this method may return null
   * if nothing is received.
   *
   * @return DatagramNtf indicating a datagram received, or null if nothing received.
   */
  public DatagramNtf receive() {
    try {
      if (gw == null)
        return null;
      // The current thread is recorded so that cancel() can interrupt it. The finally block clears
      // it on every exit path.
      waiting = Thread.currentThread();
      long deadline = -1;
      Platform platform = null;
      // The deadline is fixed once, in platform time, so skipped datagrams do not extend the total
      // wait. For example, with a timeout of 500 and 200 ms spent, 300 ms remain.
      if (timeout == NON_BLOCKING)
        deadline = 0;
      else if (timeout > 0) {
        platform = gw.getPlatform();
        deadline = platform.currentTimeMillis() + timeout;
      }
      Message ntf = null;
      // Thread.interrupted() clears the flag. After cancel(), the loop ends and null is returned
      // without the interrupt leaking to the caller.
      while (!Thread.interrupted()) {
        long timeRemaining = BLOCKING;
        if (timeout == NON_BLOCKING)
          timeRemaining = NON_BLOCKING;
        else if (timeout > 0) {
          timeRemaining = deadline - platform.currentTimeMillis();
          if (timeRemaining <= 0)
            return null;
        }
        // A remaining time of -1 blocks indefinitely, and 0 polls. In non-blocking mode, a skipped
        // datagram leads straight to another zero-wait poll.
        ntf = gw.receive(DatagramNtf.class, timeRemaining);
        if (ntf == null)
          return null;
        if (ntf instanceof DatagramNtf) {
          DatagramNtf dg = (DatagramNtf)ntf;
          int protocol = dg.getProtocol();
          // skip datagrams for reserved protocols
          if (protocol != Protocol.DATA && protocol < Protocol.USER)
            continue;
          // An unbound socket accepts any non-reserved protocol. A bound socket accepts only its
          // own protocol. Other datagrams are consumed and dropped.
          if (localProtocol < 0)
            return dg;
          if (localProtocol == protocol)
            return dg;
        }
      }
      return null;
    } finally {
      // Clearing the thread here stops a late cancel() from interrupting work unrelated to
      // receive().
      synchronized (this) {
        waiting = null;
      }
    }
  }

  /**
   * Cancels a receive() call. The receive() returns null.
   */
  public synchronized void cancel() {
    // When no receive() is in progress, this does nothing.
    if (waiting == null)
      return;
    waiting.interrupt();
  }

  /////////// lower level methods

  /**
   * Gets the Gateway associated with this socket.
   *
   * @return the Gateway associated with this socket, or null if it is closed.
   */
  public Gateway getGateway() {
    return gw;
  }

  /**
   * Gets the agent for a specific service.
   *
   * @param svc service name
   * @return agent for the specified service, or null if not found.
   */
  public AgentID agentForService(String svc) {
    if (gw == null)
      return null;
    return gw.agentForService(svc);
  }

  /**
   * Gets the agent for a specific service.
   *
   * @param svc service name
   * @return agent for the specified service, or null if not found.
   */
  public AgentID agentForService(Enum<?> svc) {
    if (gw == null)
      return null;
    return gw.agentForService(svc);
  }

  /**
   * Gets the agents for a specific service.
   *
   * @param svc service name
   * @return array of agents for the specified service, or null if not found.
   */
  public AgentID[] agentsForService(String svc) {
    if (gw == null)
      return null;
    return gw.agentsForService(svc);
  }

  /**
   * Gets the agents for a specific service.
   *
   * @param svc service name
   * @return array of agents for the specified service, or null if not found.
   */
  public AgentID[] agentsForService(Enum<?> svc) {
    if (gw == null)
      return null;
    return gw.agentsForService(svc);
  }

  /**
   * Gets the agent with a given name.
   *
   * @param name agent name
   * @return agent for given name, or null if the socket is closed.
   */
  public AgentID agent(String name) {
    if (gw == null)
      return null;
    return gw.agent(name);
  }

  /**
   * Get the address of a host in the network by name.
   * @param nodeName name of the node to resolve
   * @return the node address, or null
   */
  public Integer host(String nodeName) {
    // The wrapper returns null once the socket is closed, so the request below is never made on a
    // closed gateway.
    AgentID arp = agentForService(Services.ADDRESS_RESOLUTION);
    if (arp == null)
      return null;
    AddressResolutionReq req = new AddressResolutionReq(nodeName);
    req.setRecipient(arp);
    // This gives null when no reply arrives within REQUEST_TIMEOUT.
    AddressResolutionRsp rsp = (AddressResolutionRsp)gw.request(req, REQUEST_TIMEOUT);
    if (rsp == null)
      return null;
    return rsp.getAddress();
  }
}
