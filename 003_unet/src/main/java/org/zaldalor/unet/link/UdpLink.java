package org.zaldalor.unet.link;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.AgentState;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.OneShotBehavior;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.TickerBehavior;
import org.zaldalor.fjage.WakerBehavior;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.DatagramCapability;
import org.zaldalor.unet.DatagramDeliveryNtf;
import org.zaldalor.unet.DatagramFailureNtf;
import org.zaldalor.unet.DatagramNtf;
import org.zaldalor.unet.DatagramParam;
import org.zaldalor.unet.DatagramReq;
import org.zaldalor.unet.InputPDU;
import org.zaldalor.unet.NodeAddressCache;
import org.zaldalor.unet.OutputPDU;
import org.zaldalor.unet.Protocol;
import org.zaldalor.unet.RefuseRsp;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.UnetAgent;
import org.zaldalor.unet.UnetException;
import org.zaldalor.unet.Utils;
import org.zaldalor.unet.utils.Fragmenter;
import org.zaldalor.unet.utils.Reassembler;
import org.zaldalor.unet.utils.SimpleFragmenter;
import org.zaldalor.unet.utils.SimpleReassembler;

/**
 * Link layer protocol over UDP/IP for use over wired/wireless IP networks.
 * <p>
 * The broadcast address used for discovery defaults to the broadcast address of the
 * first non-loopback network interface that has one. This can be modified using the
 * {@code broadcastAddress} parameter.
 */
public class UdpLink extends UnetAgent {

  ///////// constants

  /** Agent title. */
  public static final String title = "UDP/IP Link";

  /** Agent description. */
  public static final String description = "Link protocol over UDP/IP for use over wired/wireless IP networks.";

  private static final int MTU = 65535;
  private static final int RTU = 1450;

  // link packet types
  private static final int UDGRAM  = 0x00;      // simple (unreliable) UDP datagram
  private static final int RDGRAM  = 0x01;      // reliable UDP datagram
  private static final int ACK     = 0x02;      // ACK
  private static final int AD      = 0x03;      // node discovery advertisements
  private static final int ADINFO  = 0x04;      // node discovery response with list of peers

  private static final int HDRLEN  = 12;        // link packet header length

  // reassembly timeout: maximum time to wait for all fragments to arrive
  private static final int REASSEMBLY_TIMEOUT = 5000;    // ms

  ///////// parameters

  private int port = 5100;                      // UDP port to listen on
  private int monitorTimeout = 200;             // RX monitor timeout (ms)
  private int advertise = 30;                   // discovery advertisement period (s)
  private DatagramSocket socket;                // UDP socket for reception/multicast
  private InetSocketAddress broadcastAddr = null;    // broadcast address
  private float timeout = 0.5f;                 // ACK timeout (s)
  private int retries = 2;                      // ACK retries
  private float dataRate = 0;                   // pseudo data rate (bps)

  ///////// internal state

  private class PeerInfo {
    InetSocketAddress addr;
    NetworkInterface outNif;

    public PeerInfo(InetSocketAddress isa) {
      this.addr = isa;
      this.outNif = getOutboundIf(isa);
    }

    private NetworkInterface getOutboundIf(SocketAddress remoteAddress) {
      NetworkInterface outNif = null;
      // Connecting a UDP socket sends nothing, but it makes the OS pick a route, so the bound
      // local address reveals the outgoing interface. The result is null when no interface is
      // found.
      try (DatagramSocket sock = new DatagramSocket()) {
        sock.connect(remoteAddress);
        InetAddress localAddress = sock.getLocalAddress();
        sock.disconnect();
        outNif = NetworkInterface.getByInetAddress(localAddress);
      } catch (SocketException ex) {
        log.warning("Error getting outbound nif for peer [" + addr + "] : " + ex.getMessage());
      }
      return outNif;
    }
  }

  private final Map<Integer, PeerInfo> nodeAddr = Collections.synchronizedMap(new HashMap<>());    // caches address info for peers
  private volatile boolean quit;                // quit flag
  private AgentID ntf;                          // topic for notifications
  private NodeAddressCache addr;                // address cache

  /**
   * A pending reliable request together with the number of retransmissions still allowed.
   */
  private static class CacheEntry {
    DatagramReq req;
    int retryLeft;
  }

  /**
   * Key for duplicate detection: a seq counts as a duplicate only when it comes from the same
   * peer.
   */
  private static class PeerRxSeq {
    int peer;
    int seq;

    public PeerRxSeq(int from, int seq) {
      this.peer = from;
      this.seq = seq;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof PeerRxSeq)) return false;
      PeerRxSeq other = (PeerRxSeq)o;
      return peer == other.peer && seq == other.seq;
    }

    @Override
    public int hashCode() {
      return 31*peer + seq;
    }
  }

  private int seq = 0;                          // sequence number counter
  private final Map<Integer, CacheEntry> txCache = new HashMap<Integer, CacheEntry>();  // transmission cache
  private final Set<PeerRxSeq> rxCache = new HashSet<>();    // de-duplication cache
  private final Map<String, Reassembler> assemblers = new HashMap<>();
  private TickerBehavior adTimer = null;

  ///////// setup and shutdown

  @Override
  protected void setup() {
    ntf = topic();
    // start UDP socket
    try {
      try {
        socket = new DatagramSocket(port);
      } catch (BindException ex) {
        // If the configured port is taken, an ephemeral port is used instead. The port field still
        // holds the configured value, so broadcasts and default-port checks keep using it.
        socket = new DatagramSocket();
        log.info("Unable to bind to port " + port + " - binding to " + socket.getLocalPort() + " instead");
      }
      socket.setBroadcast(true);
      if (broadcastAddr == null)
        broadcastAddr = getDefaultBroadcastAddress();
      // Without a broadcast address the agent can neither discover peers nor reach unknown ones,
      // so it stops.
      if (broadcastAddr == null) {
        log.severe("Unable to find broadcast address for network");
        Utils.closeQuietly(socket);
        socket = null;
        stop();
        return;
      }
      quit = false;
      register(Services.LINK);
      register(Services.DATAGRAM);
      addCapability(DatagramCapability.RELIABILITY);
    } catch (IOException ex) {
      log.severe(ex.toString());
      Utils.closeQuietly(socket);
      socket = null;
      stop();
      return;
    }
  }

  @Override
  public void startup() {
    addr = new NodeAddressCache(this, false);
    // Re-applying the current period starts the advertisement ticker.
    setAdvertise(advertise);
    if (advertise > 0) sendAd();

    // start RX monitor from a behavior
    add(new OneShotBehavior() {
      @Override
      public void action() {
        RxMonitor rxm = new RxMonitor(UdpLink.this);
        rxm.start();
      }
    });
  }

  @Override
  public void shutdown() {
    super.shutdown();
    quit = true;
  }

  ///////// monitor thread

  private class RxMonitor extends Thread {

    private final UdpLink agent;

    public RxMonitor(UdpLink agent) {
      this.agent = agent;
      setDaemon(true);
      setName(agent.getName() + " [monitor]");
    }

    @Override
    public void run() {
      try {
        socket.setSoTimeout(monitorTimeout);
        // quit is checked each time receive times out, so the thread ends within about
        // monitorTimeout (200 ms) of shutdown and then closes the socket.
        while (!quit) {
          // A fresh buffer is needed for every packet because the array is handed to a behavior
          // that runs later on the agent thread; reusing one buffer would let the next receive
          // overwrite data not yet parsed. 1500 bytes holds the largest link packet: HDRLEN 12
          // plus RTU 1450 = 1462.
          byte buf[] = new byte[1500];
          DatagramPacket packet = new DatagramPacket(buf, buf.length);
          try {
            socket.receive(packet);
            if (packet.getLength() > 0) {
              // handled on the agent's thread, which alone touches the caches
              final byte[] data = packet.getData();
              final InetSocketAddress ip = (InetSocketAddress) packet.getSocketAddress();
              agent.add(new OneShotBehavior() {
                @Override
                public void action() {
                  receiveDatagram(data, ip);
                }
              });
            }
          } catch (SocketTimeoutException ignored) {}
        }
      } catch(Exception ex) {
        log.log(Level.SEVERE, ex.toString(), ex);
        agent.stop();
      }
      Utils.closeQuietly(socket);
      socket = null;
    }

  }

  ///////// parameter list

  @Override
  protected List<Parameter> getParameterList() {
    return allOf(DatagramParam.class, UdpLinkParam.class, LinkParam.class);
  }

  @Override
  protected List<Parameter> getParameterList(int ndx) {
    if (ndx < 0) return getParameterList();
    // The index is a node address. 0 means broadcast and has no per-node parameters.
    if (ndx == 0 || ndx > 65535) return null;
    return allOf(UdpLinkNodeParam.class);
  }

  ///////// parameters

  @Override
  protected Message processRequest(Message msg) {
    if (msg instanceof DatagramReq) {
      DatagramReq req = (DatagramReq)msg;
      if (req.getTo() == 0 && Boolean.TRUE.equals(req.getReliability()))
        return new RefuseRsp(msg, "Reliability not supported for broadcast");
      int protocol = req.getProtocol();
      byte[] data = req.getData();
      if (protocol < 0 || protocol > Protocol.MAX)
        return new RefuseRsp(msg, "Bad protcol number");
      // MTU 65535 is the largest value the 16-bit length field can carry.
      if (data != null && data.length > MTU)
        return new RefuseRsp(msg, "Data length exceeds MTU");
      if (addr.getAddress() == null)
        return new RefuseRsp(msg, "Node address unknown");
      // Sequence numbers wrap at 16 bits to fit the header, so 65535 is followed by 0. The
      // transmit cache is keyed by seq alone.
      seq = (seq+1) & 0xFFFF;
      transmitDatagram(req, seq);
      return new Message(msg, Performative.AGREE);
    }
    return null;
  }

  @Override
  protected void processMessage(Message msg) {
    addr.update(msg);
  }

  ///////// UdpLink parameters

  /**
   * Sets the pseudo data rate of the channel (bps).
   *
   * @param r pseudo data rate (bps).
   */
  public void setDataRate(float r) {
    if (r >= 0)
      dataRate = r;
  }

  /**
   * Retrieves the pseudo data rate of the channel (bps).
   *
   * @return pseudo data rate.
   */
  public float getDataRate() {
    return dataRate;
  }

  /**
   * Obtains the maximum length of the data payload that can be handled by this interface.
   *
   * @return maximum length in bytes.
   */
  public int getMTU() {
    return MTU;
  }

  /**
   * Obtains the maximum length of the data payload that can be transmitted by this interface.
   *
   * @return maximum length in bytes.
   */
  public int getRTU() {
    return RTU;
  }

  /**
   * Retrieves the UDP port at which incoming messages are listened to.
   *
   * @return port number.
   */
  public int getPort() {
    return port;
  }

  /**
   * Sets the UDP port at which incoming messages are listened to. This has no effect
   * after startup.
   *
   * @param port port number to use.
   */
  public void setPort(int port) {
    if (getState() == AgentState.INIT) this.port = port;
  }

  /**
   * Returns the UDP broadcast address used for discovery and detection of neighbor nodes.
   *
   * @return broadcast address to be used.
   */
  public String getBroadcastAddress() {
    return broadcastAddr.getAddress().getHostAddress();
  }

  /**
   * Sets the broadcast address used for discovery and detection of neighbor nodes.
   *
   * @param addr broadcast address.
   */
  public void setBroadcastAddress(String addr) {
    try {
      // The broadcast address uses the current listen port. A name that fails to resolve leaves
      // the previous address in place.
      broadcastAddr = new InetSocketAddress(InetAddress.getByName(addr), port);
    } catch (Exception ex) {
      log.warning(ex.toString());
    }
  }

  /**
   * Gets the socket monitor timeout value (ms).
   *
   * @return socket timeout value (ms).
   */
  public int getMonitorTimeout() {
    return monitorTimeout;
  }

  /**
   * Sets the socket monitor timeout value (ms). This has no effect
   * after startup.
   *
   * @param monitorTimeout socket timeout value (ms).
   */
  public void setMonitorTimeout(int monitorTimeout) {
    if (getState() == AgentState.INIT) this.monitorTimeout = monitorTimeout;
  }

  /**
   * Gets the default timeout when waiting for acknowledgments/replies for
   * reliable datagrams.
   *
   * @return timeout in seconds.
   */
  public float getTimeout() {
    return timeout;
  }

  /**
   * Sets the default timeout when waiting for acknowledgments/replies for
   * reliable datagrams.
   *
   * @param timeout timeout in seconds.
   * @return set timeout.
   */
  public float setTimeout(float timeout) {
    this.timeout = timeout;
    return this.timeout;
  }

  /**
   * Gets the number of times a reliable datagram will be retried to
   * receive acknowledgment/reply.
   *
   * @return number of times to retx.
   */
  public int getRetries() {
    return retries;
  }

  /**
   * Sets the number of times a reliable datagram will be retried to
   * receive acknowledgment/reply.
   *
   * @param retries number of times to retx.
   * @return set retries.
   */
  public int setRetries(int retries) {
    this.retries = retries;
    return this.retries;
  }

  /**
   * Gets the advertisement period (s).
   *
   * @return advertisement period (s), 0 if no advertisements.
   */
  public int getAdvertise() {
    return advertise;
  }

  /**
   * Sets the advertisement period (s). Set to 0 to disable
   * advertisements.
   *
   * @param t advertisement period (s).
   * @return advertisement period (s).
   */
  public int setAdvertise(int t) {
    if (t < 0) t = 0;
    advertise = t;
    // Any running ticker is stopped first so that only one advertisement timer exists. The period
    // is in seconds, so 30 gives 30000 ms.
    if (adTimer != null) {
      adTimer.stop();
      adTimer = null;
    }
    if (advertise > 0) {
      adTimer = new TickerBehavior(advertise*1000L) {
        @Override
        public void onTick() {
          sendAd();
        }
      };
      add(adTimer);
    }
    return advertise;
  }

  /**
   * Associates a socket address with a service node address.
   *
   * @param node service node address (1-65535).
   * @param addr socket address (null or "(unknown)" to remove any existing mapping).
   * @return node socket address.
   */
  public String setAddress(int node, String addr) {
    if (node <= 0 || node > 65535) return null;
    if (addr == null || addr.equals("(unknown)")) {
      nodeAddr.remove(node);
      return addr;
    }
    String hostname = addr;
    int port = this.port;
    // The text after the first ':' is taken as the port. If it is not a number, the whole string
    // is resolved as the host name with this agent's port.
    int ndx = addr.indexOf(':');
    if (ndx >= 0) {
      try {
        port = Integer.parseInt(addr.substring(ndx+1));
        hostname = addr.substring(0, ndx);
      } catch (NumberFormatException ex) {
        log.warning(ex.toString());
      }
    }
    try {
      InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName(hostname), port);
      nodeAddr.put(node, new PeerInfo(isa));
      return addr;
    } catch (Exception ex) {
      log.warning(ex.toString());
    }
    return null;
  }

  /**
   * Returns the socket address associated with a service node address, if known.
   *
   * @param node service node address (1-65535).
   * @return service node's socket address ("(unknown)" if not known, null if node address is invalid).
   */
  public String getAddress(int node) {
    if (node <= 0 || node > 65535) return null;
    InetSocketAddress addr = nodeAddr.get(node) != null?nodeAddr.get(node).addr:null;
    if (addr == null) return "(unknown)";
    // Only the host is returned; the port is not included.
    return addr.getHostString();
  }

  /**
   * Sets the UDP port to use for communicating with a particular service node.
   *
   * @param node service node address (1-65535).
   * @param port UDP port to use.
   * @return set UDP port to communicate with peer, or 0 if no address is known.
   */
  public int setPort(int node, int port) {
    if (node <= 0 || node > 65535) return 0;
    InetSocketAddress addr = nodeAddr.get(node) != null?nodeAddr.get(node).addr:null;
    if (addr == null) return 0;
    try {
      // A new PeerInfo is built so the outbound interface is looked up again. If the port is out
      // of range, the old mapping stays and its port is returned.
      addr = new InetSocketAddress(addr.getAddress(), port);
      nodeAddr.put(node, new PeerInfo(addr));
    } catch (Exception ignored) {}
    return addr.getPort();
  }

  /**
   * Gets the UDP port being used for communicating with a particular service node.
   *
   * @param node service node address (1-65535).
   * @return UDP port used to communicate with peer, or 0 if no address is known.
   */
  public int getPort(int node) {
    if (node <= 0 || node > 65535) return 0;
    InetSocketAddress addr = nodeAddr.get(node) != null?nodeAddr.get(node).addr:null;
    if (addr == null) return 0;
    return addr.getPort();
  }

  ///////// ad / adinfo

  private void sendAd() {
    // An AD packet is only 5 bytes (sender, destination 0 and type) and goes only to the broadcast
    // address.
    Integer me = addr.getAddress();
    if (me == null) return;
    OutputPDU pdu = null;
    try {
      pdu = new OutputPDU(HDRLEN);
      pdu.write16(me);
      pdu.write16(0);
      pdu.write8(AD);
      byte[] bytes = pdu.toByteArray();
      DatagramPacket packet = new DatagramPacket(bytes, bytes.length, broadcastAddr);
      socket.send(packet);
    } catch (Exception ex) {
      log.warning("Unable to advertise: " + ex);
    } finally {
      Utils.closeQuietly(pdu);
    }
  }

  private void sendAdInfo(InetSocketAddress ip) {
    Integer me = addr.getAddress();
    if (me == null) return;
    OutputPDU pdu = null;
    try {
      pdu = new OutputPDU(HDRLEN);
      pdu.write16(me);
      pdu.write16(0);
      pdu.write8(ADINFO);
      synchronized (nodeAddr) {
        for (int node: nodeAddr.keySet()) {
          InetSocketAddress addr = nodeAddr.get(node) != null?nodeAddr.get(node).addr:null;
          if (addr == null) continue;
          // Only IPv4 peers on a non-default port are listed. Each entry is 8 bytes (node 2, IPv4
          // 4, port 2), and a node value of 0 ends the list.
          if (addr.getPort() == port) continue;
          byte[] ip4 = addr.getAddress().getAddress();
          if (ip4.length != 4) continue;
          pdu.write16(node);
          pdu.write8(ip4[0]);
          pdu.write8(ip4[1]);
          pdu.write8(ip4[2]);
          pdu.write8(ip4[3]);
          pdu.write16(addr.getPort());
        }
      }
      pdu.write16(0);
      byte[] bytes = pdu.toByteArray();
      DatagramPacket packet = new DatagramPacket(bytes, bytes.length, ip);
      socket.send(packet);
    } catch (Exception ex) {
      log.warning("Unable to send adinfo: " + ex);
    } finally {
      Utils.closeQuietly(pdu);
    }
  }

  private void digestAdInfo(InputPDU pdu) {
    Integer me = addr.getAddress();
    if (me == null) return;
    int node = pdu.read16u();
    // Entries are read until a node value of 0, matching the terminator written by sendAdInfo. The
    // local node's own entry is skipped.
    while (node > 0) {
      byte[] ip4 = new byte[4];
      ip4[0] = (byte)pdu.read8u();
      ip4[1] = (byte)pdu.read8u();
      ip4[2] = (byte)pdu.read8u();
      ip4[3] = (byte)pdu.read8u();
      int p = pdu.read16u();
      if (node != me) {
        try {
          InetSocketAddress ip = new InetSocketAddress(InetAddress.getByAddress(ip4), p);
          updateLinkState(node, ip);
        } catch (UnknownHostException ignored) {}
      }
      node = pdu.read16u();
    }
  }

  ///////// send/recv messages over UDP

  private void multicast(byte[] bytes) {
    // Iterating a synchronizedMap view requires holding the map's lock. Without it, setters called
    // from other threads can cause a ConcurrentModificationException.
    synchronized (nodeAddr) {
      for (int node : nodeAddr.keySet()) {
        PeerInfo pi = nodeAddr.get(node);
        try {
          // Peers on the default port behind an ordinary interface are skipped, since the
          // broadcast already sent to that port reaches them. Peers on another port, on a
          // point-to-point interface, or with no known interface get their own unicast copy.
          if (pi.addr.getPort() != port || pi.outNif == null || pi.outNif.isPointToPoint()) {
            try {
              DatagramPacket packet = new DatagramPacket(bytes, bytes.length, pi.addr);
              socket.send(packet);
            } catch (IOException ex) {
              log.warning(ex.toString());
            }
          }
        } catch (SocketException ex) {
          log.warning(ex.toString());
        }
      }
    }
  }

  private InetSocketAddress getDefaultBroadcastAddress() {
    try {
      Enumeration<NetworkInterface> interfaces =
              NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
        NetworkInterface networkInterface = interfaces.nextElement();
        if (networkInterface.isLoopback())
          continue;
        for (InterfaceAddress interfaceAddress :
                networkInterface.getInterfaceAddresses()) {
          InetAddress broadcast = interfaceAddress.getBroadcast();
          if (broadcast == null)
            continue;
          // The first broadcast address found wins. IPv6 addresses report no broadcast, so only an
          // IPv4 subnet can be chosen.
          return new InetSocketAddress(broadcast, port);
        }
      }
      return null;
    } catch (SocketException ex) {
      log.warning(ex.toString());
    }
    return null;
  }

  ///////// UDP reception

  private void updateLinkState(int to, InetSocketAddress ip) {
    PeerInfo pi = nodeAddr.get(to);
    if (pi == null) {
      // new node - add and notify
      if (ip != null) {
        nodeAddr.put(to, new PeerInfo(ip));
        LinkStatusNtf lsntf = new LinkStatusNtf();
        lsntf.setRecipient(ntf);
        lsntf.setTo(to);
        lsntf.setUp(true);
        send(lsntf);
      }
    } else if (ip == null) {
      // node went down - remove and notify
      nodeAddr.remove(to);
      LinkStatusNtf lsntf = new LinkStatusNtf();
      lsntf.setRecipient(ntf);
      lsntf.setTo(to);
      lsntf.setUp(false);
      send(lsntf);
    } else {
      // if current address doesn't match, just update
      if (!pi.addr.equals(ip))
        nodeAddr.put(to, new PeerInfo(ip));
    }
  }

  private void transmitDatagram(DatagramReq req, int seq) {
    Integer me = addr.getAddress();
    if (me == null) {
      log.warning("Node address unknown - transmission failed");
      return;
    }
    int to = req.getTo();
    int protocol = req.getProtocol();
    Boolean reliability = req.getReliability();
    // Unset reliability means reliable for unicast and unreliable for broadcast. A broadcast with
    // reliability set true has already been refused in processRequest.
    if (reliability == null) reliability = to != 0;
    byte[] data = req.getData();
    if (data == null) data = new byte[0];

    // use broadcast address unless the peer's address is known
    InetSocketAddress ip = broadcastAddr;
    if (to != 0) {
      InetSocketAddress a = nodeAddr.get(to) != null?nodeAddr.get(to).addr:null;
      if (a != null) ip = a;
      log.fine("Node " + to + " => " + ip);
    }

    OutputPDU pdu = null;
    try {
      if (data.length <= RTU) {
        pdu = new OutputPDU(RTU+HDRLEN);
        // The header is HDRLEN bytes: from 2, to 2, type 1, protocol 1, seq 2, total length 2 and
        // fragment length 2, which makes 12. Unfragmented packets carry the same value in both
        // length fields.
        pdu.write16(me);
        pdu.write16(to);
        pdu.write8(reliability?RDGRAM:UDGRAM);
        pdu.write8(protocol);
        pdu.write16(seq);
        pdu.write16(data.length);
        pdu.write16(data.length);
        pdu.write(data);
        byte[] bytes = pdu.toByteArray();
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, ip);
        socket.send(packet);
        // also send broadcasts to each known peer
        if (to == 0) multicast(bytes);
      } else {
        // fragment the data
        Fragmenter fragmenter = new SimpleFragmenter(data, RTU);

        while (fragmenter.hasMoreFragments()) {
          byte[] fdata = fragmenter.nextFragment();
          pdu = new OutputPDU(HDRLEN+fdata.length);

          pdu.write16(me);
          pdu.write16(to);
          pdu.write8(reliability?RDGRAM:UDGRAM);
          pdu.write8(protocol);
          pdu.write16(seq);
          // Every fragment carries the total length. It tells the receiver whether to reassemble
          // (total above RTU) and how large the result is.
          pdu.write16(data.length);
          pdu.write16(fdata.length);
          pdu.write(fdata);
          byte[] bytes = pdu.toByteArray();
          DatagramPacket packet = new DatagramPacket(bytes, bytes.length, ip);
          socket.send(packet);
          if (to == 0) multicast(bytes);
          // Each fragment PDU is closed here and the variable cleared, so the finally block does
          // not close it a second time.
          pdu.close();
          pdu = null;
        }
      }
      log.fine("Transmitted " + (reliability?"":"un") + "reliable datagram " + seq + " to " + to + " proto " + protocol + " (" + data.length + " bytes)");
      if (reliability) {
        final Integer key = seq;
        // A retransmission reuses the same seq, so the existing entry is kept with its already
        // decremented retryLeft rather than being reset.
        if (!txCache.containsKey(key)) {
          CacheEntry e = new CacheEntry();
          e.req = req;
          e.retryLeft = retries;
          txCache.put(key, e);
        }
        // Each transmission arms its own timer of round(1000*timeout) ms, 500 ms by default. With
        // retries=2 the datagram is sent three times, and failure is reported about 1500 ms after
        // the first send.
        add(new WakerBehavior(Math.round(1000*timeout)) {
          @Override
          public void onWake() {
            CacheEntry e = txCache.get(key);
            if (e != null) {
              if (e.retryLeft <= 0) {
                // no more retries - send failure notification
                txCache.remove(key);
                send(trace(new DatagramFailureNtf(e.req)));
                // A peer that never acknowledges is dropped from the address cache and a link-down
                // notification is published.
                if (e.req.getTo() > 0) updateLinkState(e.req.getTo(), null);
                log.fine("Datagram " + key + " dropped");
              } else {
                // retransmit
                e.retryLeft--;
                transmitDatagram(e.req, key);
              }
            }
          }
        });
      }
    } catch (IOException ex) {
      log.warning(ex.toString());
    } finally {
      Utils.closeQuietly(pdu);
    }
  }

  private void receiveDatagram(byte[] bytes, InetSocketAddress ip) {
    Integer me = addr.getCachedAddress();
    if (me == null) {
      log.warning("Node address unknown - reception failed");
      return;
    }
    InputPDU pdu = null;
    try {
      pdu = new InputPDU(bytes);
      int from = pdu.read16u();           // source address
      // The sender's address is refreshed before the destination check. Every packet heard from a
      // peer, even one addressed elsewhere or an AD, keeps its entry current.
      if (from > 0 && from != me)
        updateLinkState(from, ip);
      int to = pdu.read16u();             // destination address
      int type = pdu.read8u();            // RDGRAM or UDGRAM or ACK or AD or ADINFO
      if (type == AD) {
        // reply with peer list only to senders on a non-default port
        if (ip.getPort() != port)
          sendAdInfo(ip);
        return;
      }
      if (type == ADINFO) {
        digestAdInfo(pdu);
        return;
      }
      // Packets for other nodes are dropped here. This keeps a unicast that was sent to the
      // broadcast address (peer address unknown) from being delivered on every node.
      if (to != 0 && to != me) return;
      if (from == me) return;             // ignore broadcast from self
      int protocol = pdu.read8u();        // protocol
      int seq = pdu.read16u();            // seq
      int len = pdu.read16u();            // total length
      int fraglen = pdu.read16u();        // fragment length
      // No valid fragment exceeds RTU, so a larger value is discarded before anything is allocated
      // or read.
      if (fraglen > RTU) return;          // fragment length too large
      // An ACK is recognised by type ACK with protocol 0 and no payload. Its len echoes the
      // acknowledged datagram's total length.
      if (type == ACK && protocol == 0 && fraglen == 0) {
        handleAck(from, seq, len, ip);
        return;
      }
      byte[] data = new byte[fraglen];
      pdu.read(data);
      if (len > RTU) {
        // reassemble data
        final String key = String.format("%d:%d:%d:%d:%d:%d", from, to, type, protocol, seq, len);
        Reassembler r = assemblers.get(key);
        if (r == null) {
          r = new SimpleReassembler(len, RTU);
          assemblers.put(key, r);
          // add a behavior to drop incomplete assemblies
          add(new WakerBehavior(REASSEMBLY_TIMEOUT) {
            @Override
            public void onWake() {
              if (assemblers.remove(key) != null) {
                log.fine("Fragmented datagram " + key + " timed out");
              }
            }
          });
        }
        try {
          r.addFragment(data);
          if (!r.hasFinishedReassembly()) return;
          data = r.getData();
          assemblers.remove(key);
        } catch (UnetException ex) {
          log.warning("Bad fragment recevied: " + ex.getMessage());
          return;
        }
      }
      DatagramNtf msg = new DatagramNtf(ntf);
      msg.setFrom(from);
      msg.setTo(to);
      boolean reliability = type == RDGRAM;
      msg.setProtocol(protocol);
      msg.setData(data);
      log.fine("Received datagram " + seq + " from " + from + " proto " + protocol + " (" + len + " bytes)");
      final PeerRxSeq key = new PeerRxSeq(from, seq);
      if (rxCache.contains(key)) {
        log.fine("Duplicate datagram!");
      } else {
        send(trace(null, msg, "SOURCE"));
      }
      if (reliability) {
        rxCache.add(key);
        // The ACK goes out even for a duplicate, so a sender whose earlier ACK was lost stops
        // retransmitting.
        transmitAck(from, seq, len, ip);
        // Duplicates are remembered for timeout*(retries+2). With 0.5 s and 2 retries that is 2000
        // ms, longer than the sender's last retransmission at 1000 ms and its failure at 1500 ms.
        add(new WakerBehavior(Math.round(1000*timeout*(retries+2))) {
          @Override
          public void onWake() {
            rxCache.remove(key);
          }
        });
      }
    } finally {
      Utils.closeQuietly(pdu);
    }
  }

  ///////// acknowledgement handling

  private void transmitAck(int to, int seq, int len, InetSocketAddress ip) {
    Integer me = addr.getAddress();
    if (me == null) return;
    OutputPDU pdu = null;
    try {
      pdu = new OutputPDU(HDRLEN);
      pdu.write16(me);
      pdu.write16(to);
      pdu.write8(ACK);
      pdu.write8(0);
      pdu.write16(seq);
      pdu.write16(len);
      pdu.write16(0);
      byte[] bytes = pdu.toByteArray();
      DatagramPacket packet = new DatagramPacket(bytes, bytes.length, ip);
      socket.send(packet);
      log.fine("Transmitted ACK " + seq + " to " + to);
    } catch (IOException ex) {
      log.warning(ex.toString());
    } finally {
      Utils.closeQuietly(pdu);
    }
  }

  private void handleAck(int from, int seq, int len, InetSocketAddress ip) {
    log.fine("Received ACK " + seq + " from " + from + " (" + len + " bytes)");
    updateLinkState(from, ip);
    Integer key = seq;
    CacheEntry e = txCache.get(key);
    if (e != null) {
      // A delivery notification is sent only when the request set reliability explicitly.
      // Reliability that was defaulted for unicast is still retried and cleared, but without a
      // notification.
      if (e.req.getReliability() != null) {
        send(new DatagramDeliveryNtf(e.req));
      }
      txCache.remove(key);
    }
  }

}
