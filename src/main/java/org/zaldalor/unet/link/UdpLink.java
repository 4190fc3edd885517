/*
 * Implements a datagram link agent over one UDP socket. Requests are checked in processRequest,
 * encoded with a fixed binary header and sent to a peer, to the broadcast address or to known
 * peers. A daemon monitor thread hands each non-empty received packet back to the agent as a
 * one-shot behavior, which decodes it in receiveDatagram. Reliable sends wait in txCache, keyed by
 * a 16-bit sequence number, and are resent by waker behaviors until an ACK removes them or the
 * retries run out. A node-to-socket-address table is filled from setAddress, from packet sources
 * and from adinfo replies to periodic advertisements, and link up/down changes are published as
 * LinkStatusNtf.
 */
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.AgentState;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.OneShotBehavior;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.TickerBehavior;
import org.zaldalor.fjage.WakerBehavior;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.fjage.shell.Services;
import org.zaldalor.unet.DatagramCapability;
import org.zaldalor.unet.DatagramDeliveryNtf;
import org.zaldalor.unet.DatagramFailureNtf;
import org.zaldalor.unet.DatagramNtf;
import org.zaldalor.unet.DatagramParam;
import org.zaldalor.unet.DatagramReq;
import org.zaldalor.unet.DatagramTransmissionNtf;
import org.zaldalor.unet.InputPDU;
import org.zaldalor.unet.NodeAddressCache;
import org.zaldalor.unet.OutputPDU;
import org.zaldalor.unet.ParamChangeNtf;
import org.zaldalor.unet.Protocol;
import org.zaldalor.unet.RefuseRsp;
import org.zaldalor.unet.Topics;
import org.zaldalor.unet.UnetAgent;
import org.zaldalor.unet.UnetException;
import org.zaldalor.unet.Utils;
import org.zaldalor.unet.utils.Fragmenter;
import org.zaldalor.unet.utils.Reassembler;
import org.zaldalor.unet.utils.SimpleFragmenter;
import org.zaldalor.unet.utils.SimpleReassembler;

/**
 * This is an implementation of a reliable datagram link using the UDP/IP
 * protocol. Each message is framed with a 14-bytes header that includes
 * source, destination, sequence numbers, etc.
 * <p>
 * The Maximum Transmission Unit (MTU) for UDP/IP is set to Integer.MAX_VALUE,
 * whilst the Recommended Transmission Unit (RTU) is set to 1450 bytes.
 * <p>
 * If the length of the user data in a datagram exceeds the recommended
 * transmission unit, the message is automatically fragmented before
 * transmission and reassembled after reception.
 * <p>
 * The agent supports reliable and unreliable (best effort) communication. The
 * type field in the datagram header is used to inform whether the
 * transmission is reliable or not. Reliable messages require an
 * acknowledgement message in return. If received, the agent sends a
 * DatagramDeliveryNtf to inform the requesting agent of the successful delivery of
 * the datagram. If no acknowledgement has been received within the timeout
 * period (which is a parameter), the transmission will be retried. The number of
 * retries is also a parameter. If the retries have been exhausted, the agent
 * sends a DatagramFailureNtf.
 * <p>
 * The agent periodically advertises its node address by broadcasting an
 * advertisement addressed to node 0. A peer that receives an advertisement
 * from a different UDP port responds with a targeted adinfo message listing
 * the known peers that use a UDP port other than its own.
 * <p>
 * The advertising interval is also an adjustable parameter. By default, it is
 * set to 30 seconds. The advertising interval can be adjusted or turned off
 * via the setAdvertise() method.
 * <p>
 * To send a broadcast message, the message is sent to node address 0. It is
 * then transmitted to the broadcast address, and also directly to known peers
 * that may not receive the broadcast.
 */
@SuppressWarnings("serial")
public class UdpLink extends UnetAgent {

  ////////// Naming and documentation

  public static final String title = "UDP/IP Link";
  public static final String description = "Link protocol over UDP/IP for use over wired/wireless IP networks.";

  ////////// Default constants

  private static final int MTU = Integer.MAX_VALUE; // maximum transmission unit
  /**
   * Payloads of up to this many bytes go out in one packet and larger ones are fragmented; the
   * receiver drops any packet whose fragment length field exceeds this value.
   */
  private static final int RTU = 1450; // recommended transmission unit

  ////////// UDP/IP pdu constants

  private static final int UDGRAM = 0;
  /**
   * Values of the header's 8-bit type byte. UDGRAM is also written as the protocol byte of ACK
   * packets, and an ACK is only recognised when that byte is UDGRAM and the fragment length is 0.
   */
  private static final int RDGRAM = 1;
  private static final int ACK = 2;
  private static final int AD = 3;
  private static final int ADINFO = 4;

  ////////// Other constants

  private static final int HDRLEN = 14; // in bytes

  /**
   * Each reassembler is discarded this long after its first fragment arrives, whether or not later
   * fragments are still coming.
   */
  private static final int REASSEMBLY_TIMEOUT = 5000; // in ms = 5 seconds
  /**
   * rxCache keeps insertion order, so once it holds more than this many keys the oldest one is
   * evicted.
   */
  private static final int RX_CACHE_SIZE = 50; // maximum number of recent datagrams to cache

  /**
   * Socket buffer sizes in bytes (8 MiB each), passed to the socket as hints in setup.
   */
  private static final int SO_RCVBUF = 8388608; // socket receive buffer size
  private static final int SO_SNDBUF = 8388608; // socket send buffer size

  ////////// parameterized attributes

  private int port = 5100; // UDP port number
  /**
   * Upper bound on how long the monitor's receive() blocks, so the loop can notice quit; it can be
   * changed only in the INIT state.
   */
  private int monitorTimeout = 200; // millisecond timeout for server monitor thread
  /**
   * Zero disables advertising.
   */
  private int advertise = 30; // advertisement interval in seconds

  ////////// non-parameterized attributes

  private DatagramSocket socket;
  /**
   * Used as the destination for broadcasts and as a fallback for unicasts to nodes with no known
   * address; its port is the agent's port at the time it is set.
   */
  private InetSocketAddress broadcastAddr = null; // [IP address]:[port], null means unknown

  ////////// reliable delivery attributes

  private float timeout = 0.5f; // timeout in seconds
  /**
   * Number of resends after the first transmission, so the default allows three sends in total.
   */
  private int retries = 2; // retries for ack timeout

  ////////// current data rate

  private float dataRate = 100000000; // initially optimistic! (100Mbps)

  ////////// options for adjusting inter-datagram timings

  private int delayAfter = 8;
  /**
   * After every delayAfter fragments of one datagram, sending pauses for delayBy ms; 0 disables
   * the pause.
   */
  private long delayBy = 0L;

  ////////// PeerInfo contains information about sending and receiving nodes

  private class PeerInfo {
    /**
     * addr is replaced when the peer is seen at a new address, while outNif is computed once in
     * the constructor and not refreshed.
     */
    InetSocketAddress addr; // IP address
    NetworkInterface outNif; // NIF associated with outbound network address
    boolean up; // link up?
    /**
     * Peers learned from traffic (true) are dropped from nodeAddr on failure; peers configured
     * through setAddress (false) are only marked down.
     */
    boolean removeIfUnreachable; // remove peer if unreachable? false for those specified in setAddress parameter

    public PeerInfo(InetSocketAddress isa, boolean up, boolean removeIfUnreachable) {
      this.addr = isa;
      this.outNif = getOutboundIf(isa);
      this.up = up;
      this.removeIfUnreachable = removeIfUnreachable;
    }

    /**
     * Returns outbound Network Interface associated with this PeerInfo
     *
     * @param remoteAddress address of the peer
     * @return NetworkInterface associated with the local IP Address used
     *         for making the outbound connection.
     */
    private NetworkInterface getOutboundIf(SocketAddress remoteAddress) {
      // Connecting a UDP socket sends nothing; it only makes the OS pick a route and a local
      // address, which is then mapped to its interface.
      try (final DatagramSocket sock = new DatagramSocket()) {
        sock.connect(remoteAddress);
        final InetAddress localAddress = sock.getLocalAddress();
        sock.disconnect();

        return NetworkInterface.getByInetAddress(localAddress);
      } catch (SocketException ex) {
        log.warning("Error getting outbound nif for peer [" + addr + "]" + " : " + ex.getMessage());
        // A null interface makes multicast always send directly to this peer.
        return null;
      }
    }
  }

  ////////// node address cache agent + node addres to [IP address]:[port] cache

  private AgentID ntf;
  /**
   * A null getAddress() means this node's address is unknown, and the send, ad and ACK paths then
   * do nothing.
   */
  private NodeAddressCache addr;
  /**
   * Iteration over this synchronized map is done inside synchronized(nodeAddr) blocks, as the
   * synchronizedMap contract requires.
   */
  private final Map<Integer, PeerInfo> nodeAddr = Collections.synchronizedMap(new HashMap<Integer, PeerInfo>()); // address lists for destination resolution
  /**
   * Set to the previous node address for 1000 ms after a change, so packets this node sent under
   * that address are not recorded as coming from a peer; 0 means none, and receiveDatagram never
   * treats a 0 source as a peer.
   */
  private int oldNodeAddress = 0;

  // server quit flag
  private volatile boolean quit;

  ////////// reliable delivery attributes

  private int seq = 0;

  /**
   * retryLeft counts down from retries, and the entry is reused across resends.
   */
  private static class CacheEntry {
    DatagramReq req;
    int retryLeft;
  }

  /**
   * Keyed by the 16-bit sequence number alone; an entry leaves the map on ACK or after its last
   * retry times out.
   */
  private final Map<Integer, CacheEntry> txCache = new HashMap<Integer, CacheEntry>(); // cache of datagram requests for retry
  /**
   * Keys are "from:seq"; LinkedHashSet keeps insertion order for FIFO eviction.
   */
  private final Set<String> rxCache = new LinkedHashSet<String>(); // set of recently received datagrams, to catch duplicates
  /**
   * Keyed by from, to, type, protocol, seq and total length, so fragments of different datagrams
   * are never mixed.
   */
  private final Map<String, Reassembler> assemblers = new HashMap<String, Reassembler>(); // for reassembling fragments

  // advertisement timer
  private TickerBehavior adTimer = null;

  /**
   * Binds the socket, falling back to an ephemeral port when the configured one is taken and
   * writing that port back to port. Later broadcast and peer defaults use that port. On any
   * IOException the socket stays null and the agent is stopped; LINK and DATAGRAM services are
   * registered only after the socket succeeds.
   */
  @Override
  protected void setup() {
    ntf = topic();
    register(Services.DOCUMENTATION);
    try {
      try {
        socket = new DatagramSocket(port);
      } catch (BindException ex) {
        socket = new DatagramSocket();
        log.info("Unable to bind to port " + port + " - binding to " + socket.getLocalPort() + " instead");
        port = socket.getLocalPort();
      }
      // Required so that sends to the broadcast address are allowed.
      socket.setBroadcast(true);
      socket.setReceiveBufferSize(SO_RCVBUF);
      socket.setSendBufferSize(SO_SNDBUF);
      quit = false;
      register(org.zaldalor.unet.Services.LINK);
      register(org.zaldalor.unet.Services.DATAGRAM);
      addCapability(DatagramCapability.RELIABILITY);
    } catch (IOException ex) {
      log.severe(ex.toString());
      socket = null;
      stop();
    }
    // A random start (for example 0x1234ABCD & 0xFFFF = 0xABCD) makes it less likely that a
    // restarted agent reuses sequence numbers peers still hold in their "from:seq" duplicate
    // cache.
    seq = (new Random()).nextInt() & 0xFFFF;
  }

  /**
   * The address cache must exist before setAdvertise, whose immediate sendAd reads it; the monitor
   * thread is started from a behavior after the socket made in setup exists.
   */
  @Override
  public void startup() {
    addr = new NodeAddressCache(this,false);
    setAdvertise(advertise);
    add(new OneShotBehavior() {
      @Override
      public void action() {
        RxMonitor rxm = new RxMonitor(UdpLink.this);
        rxm.start();
      }
    });
  }

  /**
   * The monitor thread sees quit within monitorTimeout ms, leaves its loop, then closes the socket
   * and clears the field.
   */
  @Override
  public void shutdown() {
    super.shutdown();
    quit = true;
  }

  @Override
  protected List<Parameter> getParameterList() {
    return allOf(DatagramParam.class, UdpLinkParam.class, LinkParam.class);
  }

  /**
   * A negative index gives the agent-level parameters, 0 or anything above 65535 gives none, and 1
   * to 65535 gives the per-node parameters.
   */
  @Override
  protected List<Parameter> getParameterList(int ndx) {
    if (ndx < 0) return getParameterList();
    if (ndx == 0 || ndx > 65535) return null;
    return allOf(UdpLinkNodeParam.class);
  }

  /**
   * Validates the request, assigns the next sequence number and replies AGREE at once.
   * Transmission runs later in a behavior, and the outcome is reported by delivery, transmission
   * or failure notifications.
   */
  @Override
  protected Message processRequest(Message msg) {
    if (msg instanceof DatagramReq) {
      DatagramReq req = (DatagramReq) msg;
      // Only an explicit TRUE is refused here; a null reliability on a broadcast becomes
      // unreliable in transmitDatagram.
      if (req.getTo() == 0 && Boolean.TRUE.equals(req.getReliability()))
        return new RefuseRsp(msg, "Reliability not supported for broadcast");
      final int protocol = req.getProtocol();
      final byte[] data = req.getData();
      if (protocol < 0 || protocol > Protocol.MAX)
        return new RefuseRsp(msg, "Bad protocol number");
      if (data != null && data.length > MTU)
        return new RefuseRsp(msg, "Data length exceeds MTU");
      if (addr.getAddress() == null)
        return new RefuseRsp(msg, "Node address unknown");
      // The number wraps from 0xFFFF to 0 and is captured in txSeq, so the behavior uses this
      // value even if more requests arrive first.
      final int txSeq = seq = (seq + 1) & 0xFFFF;
      add(new OneShotBehavior() {
        @Override
        public void action() {
          transmitDatagram(req, txSeq);
        }
      });
      return new Message(msg, Performative.AGREE);
    }
    return null;
  }

  /**
   * When a ParamChangeNtf changes this node's address, the old one is kept in oldNodeAddress for
   * 1000 ms.
   */
  @Override
  protected void processMessage(Message msg) {
    if (msg instanceof ParamChangeNtf) {
      Integer me = addr.getAddress();
      if (addr.update(msg)) { // cached object needs update
        if (!Objects.equals(me, addr.getAddress())) {
          log.finest("Node address updated from " + me + " to " + addr.getAddress());
          oldNodeAddress = (me != null) ? me : 0;
          add(new WakerBehavior(1000) {
            @Override
            public void onWake() {
              oldNodeAddress = 0;
            }
          });
        }
      }
    }
  }

  ///////////////////////////////////////////
  ///// Datagram interface implementation

  public void setDataRate(float r) {
    // Negative rates are ignored.
    if (r >= 0) dataRate = r;
  }

  public float getDataRate() {
    return dataRate;
  }

  public int getMTU() {
    return MTU;
  }

  public int getRTU() {
    return RTU;
  }

  ///////////////////////////////////////////
  ///// UdpLinkParam parameter accessors

  public int getPort() {
    return port;
  }

  /**
   * Ignored once the agent leaves INIT, since setup has already bound the socket by then.
   */
  public void setPort(int port) {
    if (getState() == AgentState.INIT)
      this.port = port;
  }

  /**
   * Returns only the IP part; the port is always the agent's own.
   */
  public String getBroadcastAddress() {
    return (broadcastAddr != null) ? broadcastAddr.getAddress().getHostAddress() : null;
  }

  /**
   * Takes the port from the current port field. If resolution fails, the previous value is kept; a
   * running ad timer keeps using whatever value is current.
   */
  public void setBroadcastAddress(String addr) {
    try {
      broadcastAddr = new InetSocketAddress(InetAddress.getByName(addr), port);
    } catch (Exception ex) {
      log.warning(ex.toString());
    }
  }

  public int getMonitorTimeout() {
    return monitorTimeout;
  }

  /**
   * Ignored outside INIT, because the monitor thread applies it once at start.
   */
  public void setMonitorTimeout(int monitorTimeout) {
    if (getState() == AgentState.INIT)
      this.monitorTimeout = monitorTimeout;
  }

  public float getTimeout() {
    return timeout;
  }

  /**
   * Not validated; each value is read when the next retry waker is created, so it applies from the
   * next transmission on.
   */
  public float setTimeout(float timeout) {
    this.timeout = timeout;
    return this.timeout;
  }

  public int getRetries() {
    return retries;
  }

  /**
   * Read only when a new txCache entry is created, so datagrams already waiting keep their count.
   */
  public int setRetries(int retries) {
    this.retries = retries;
    return this.retries;
  }

  public int getAdvertise() {
    return advertise;
  }

  /**
   * Negative values become 0, and any running timer is always stopped. For a positive value it
   * finds a broadcast address if none is set, disabling advertising and returning 0 when none
   * exists. Otherwise it sends one ad now and then one per tick (30 gives 30000 ms).
   */
  public int setAdvertise(int t) {
    if (t < 0) t = 0;
    advertise = t;
    if (adTimer != null) {
      adTimer.stop();
      adTimer = null;
    }
    if (advertise > 0) {
      if (broadcastAddr == null)
        broadcastAddr = getDefaultBroadcastAddress();
      if (broadcastAddr == null) {
        log.warning("Unable to find broadcast address for network. Will not advertise.");
        advertise = 0;
        return 0;
      }
      sendAd();
      adTimer = new TickerBehavior(advertise * 1000L) {
        @Override
        public void onTick() {
          sendAd();
        }
      };
      add(adTimer);
    }
    return advertise;
  }

  public String setAddress(int node, String addr) {
    if (node <= 0 || node > 65535)
      return null;

    if (addr==null || addr.equals("(unknown)")) {
      nodeAddr.remove(node);
      return addr;
    }

    String hostname = addr;
    int port = this.port;
    int ndx = addr.indexOf(':');
    if (ndx >= 0) {
      try {
        port = Integer.parseInt(addr.substring(ndx + 1));
        hostname = addr.substring(0, ndx);
      } catch (NumberFormatException ex) {
        log.warning(ex.toString());
      }
    }
    try {
      final InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName(hostname), port);
      // Replaces any existing entry, starting it as down and never removed on failure.
      nodeAddr.put(node, new PeerInfo(isa, false, false));
      return addr;
    } catch (Exception ex) {
      log.warning(ex.toString());
      return null;
    }
  }

  /**
   * Returns "(unknown)" when no entry exists, the same sentinel setAddress treats as removal, and
   * gives the host only, without the port.
   */
  public String getAddress(int node) {
    if (node <= 0 || node > 65535)
      return null;
    final InetSocketAddress addr = (nodeAddr.get(node) != null ? nodeAddr.get(node).addr : null);
    if (addr==null)
      return "(unknown)";
    return addr.getHostString();
  }

  /**
   * Keeps the peer's IP and swaps in the new port. If InetSocketAddress rejects the port, the
   * exception is swallowed and the existing port is returned.
   */
  public int setPort(int node, int port) {
    if (node <= 0 || node > 65535)
      return 0;
    PeerInfo pi = nodeAddr.get(node);
    if (pi == null || pi.addr == null) return 0;
    try {
      pi.addr = new InetSocketAddress(pi.addr.getAddress(), port);
    } catch (Exception ex) { }
    return pi.addr.getPort();
  }

  /**
   * Returns 0 for an out-of-range or unknown node.
   */
  public int getPort(int node) {
    if (node <= 0 || node > 65535)
      return 0;
    final InetSocketAddress addr = (nodeAddr.get(node) != null ? nodeAddr.get(node).addr : null);
    if (addr==null)
      return 0;
    return addr.getPort();
  }

  public int getDelayAfter() {
    return delayAfter;
  }

  /**
   * Clamped to at least 1 because transmitDatagram uses it as a divisor in count % delayAfter,
   * which would throw on 0.
   */
  public int setDelayAfter(int delayAfter) {
    if (delayAfter <= 0) delayAfter = 1;
    this.delayAfter = delayAfter;
    return delayAfter;
  }

  public long getDelayBy() {
    return delayBy;
  }

  /**
   * Negative values become 0, which turns the pause off.
   */
  public long setDelayBy(long delayBy) {
    if (delayBy < 0) delayBy = 0;
    this.delayBy = delayBy;
    return delayBy;
  }

  public Map<Integer, String> getPeers() {
    return nodeAddr.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey,
                    entry -> {
                          final InetSocketAddress addr = entry.getValue().addr;
                          return addr.getHostString() + ":" + Integer.toString(addr.getPort());
                      }));
  }


  ///////////////////////////////////////////
  ///// internal methods

  private void sendAd() {
    // An ad is only 5 bytes: the sender's address, destination 0 and type AD, with no sequence
    // number or payload. A receiver answers with adinfo only when the ad's source port differs
    // from its own.
    final Integer me = addr.getAddress();
    if (me == null) return;
    OutputPDU pdu = null;
    log.finest("Advertising " + me + " on " + broadcastAddr);
    try {
      pdu = new OutputPDU(HDRLEN);
      pdu.write16(me);
      pdu.write16(0);
      pdu.write8(AD);
      final byte[] bytes = pdu.toByteArray();
      final DatagramPacket packet = new DatagramPacket(bytes, bytes.length, broadcastAddr);
      socket.send(packet);
    } catch (Exception ex) {
      log.warning("Unable to advertise: " + ex);
    } finally {
      Utils.closeQuietly(pdu);
    }
  }

  private void sendAdInfo(final InetSocketAddress ip) {
    final Integer me = addr.getAddress();
    if (me == null) return;
    OutputPDU pdu = null;
    log.finest("Sending adinfo " + me + " to " + ip);
    try {
      pdu = new OutputPDU(HDRLEN);
      pdu.write16(me);
      pdu.write16(0);
      pdu.write8(ADINFO);
      // The lock is held while iterating the key set of the synchronized map.
      synchronized (nodeAddr) {
        for (final int node : nodeAddr.keySet()) {
          final InetSocketAddress addr = (nodeAddr.get(node) != null ? nodeAddr.get(node).addr : null);
          if (addr == null || addr.getPort() == port) continue;
          final byte[] ip4 = addr.getAddress().getAddress();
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
      final byte[] bytes = pdu.toByteArray();
      final DatagramPacket packet = new DatagramPacket(bytes, bytes.length, ip);
      socket.send(packet);
    } catch (Exception ex) {
      log.warning("Unable to send adinfo: " + ex);
    } finally {
      Utils.closeQuietly(pdu);
    }
  }

  /**
   * Reads 8-byte entries until the node-0 terminator and skips this node's own address. Each other
   * entry goes through updateLinkState, so unseen peers are added as up and removable.
   */
  private void digestAdInfo(final InputPDU pdu) {
    final Integer me = addr.getAddress();
    if (me == null) return;
    for (int node = pdu.read16u(); node > 0; node = pdu.read16u()) {
      final byte[] ip4 = new byte[4];
      ip4[0] = (byte)pdu.read8u();
      ip4[1] = (byte)pdu.read8u();
      ip4[2] = (byte)pdu.read8u();
      ip4[3] = (byte)pdu.read8u();
      final int p = pdu.read16u();
      if (node != me) {
        try {
          final InetSocketAddress ip = new InetSocketAddress(InetAddress.getByAddress(ip4), p);
          updateLinkState(node, ip);
        } catch (UnknownHostException ex) { }
      }
    }
  }

  /**
   * Sends a broadcast packet directly to each peer on a different port, with no known outbound
   * interface, or behind a point-to-point interface. These are the cases where the send to
   * broadcastAddr, which uses this agent's port, may not reach them.
   */
  private void multicast(byte[] bytes) {
    synchronized (nodeAddr) {
      for (final int node : nodeAddr.keySet()) {
        final PeerInfo pi = nodeAddr.get(node);
        try {
          if (pi.addr.getPort() != port || pi.outNif == null || pi.outNif.isPointToPoint()) {
            try {
              final DatagramPacket packet = new DatagramPacket(bytes, bytes.length, pi.addr);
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

  /**
   * Returns the first broadcast address found on a non-loopback interface, paired with the current
   * port, or null if none exists. Only IPv4 interface addresses report a broadcast address.
   */
  private InetSocketAddress getDefaultBroadcastAddress() {
    try {
      final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
        final NetworkInterface networkInterface = interfaces.nextElement();
        if (networkInterface.isLoopback()) continue;
        for (final InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
          final InetAddress broadcast = interfaceAddress.getBroadcast();
          if (broadcast == null) continue;
          return new InetSocketAddress(broadcast, port);
        }
      }
    } catch (SocketException ex) {
      log.warning(ex.toString());
    }
    return null;
  }

  /**
   * A null ip means the peer failed to ACK; a non-null ip means a packet arrived from it there. A
   * LinkStatusNtf goes out only on a transition: up when the peer was unknown or down, down only
   * when it was up. A failing peer learned from traffic is removed, while a configured one is kept
   * and marked down.
   */
  private void updateLinkState(int to, InetSocketAddress ip) {
    final PeerInfo pi = nodeAddr.get(to);
    log.finest("Updating link state for "+to+" to "+(ip == null ? "down" : "up"));
    final LinkStatusNtf lsntf = new LinkStatusNtf();
    lsntf.setRecipient(ntf);
    lsntf.setTo(to);
    if (ip != null && (pi == null || !pi.up)) {
      lsntf.setUp(true);
      send(lsntf);
    }
    if (ip == null && pi != null && pi.up) {
      lsntf.setUp(false);
      send(lsntf);
    }
    if (ip == null && pi != null) {
      if (pi.removeIfUnreachable)
        nodeAddr.remove(to);
      else
        pi.up = false;
    }
    if (ip != null && pi == null)
      nodeAddr.put(to, new PeerInfo(ip, true, true));
    if (ip != null && pi != null) {
      if (!pi.addr.equals(ip)) {
        // remove rx cache entries and update the stored peer's [IP address]:[port] mapping when the peer's
        // address has changed
        log.finer("Updating node " + to + " address from " + nodeAddr.get(to).addr + " to " + ip + "and removing old cache entries");
        pi.addr = ip;
        // The trailing colon stops node 1 from matching the keys of node 12. Dropping the old keys
        // means a peer that moved, perhaps after a restart, is not refused as a duplicate for
        // reusing a sequence number.
        rxCache.removeIf(key -> key.startsWith(to + ":"));
      }
      pi.up = true;
    }
  }

  /**
   * Called from processRequest's behavior and again by each retry waker with the same seq,
   * re-encoding from the request each time. A null reliability means reliable for unicast and
   * unreliable for broadcast. The destination is the node's entry or else broadcastAddr; if both
   * are null nothing is sent directly, yet a reliable request is still tracked and ends in failure
   * after its retries.
   */
  private void transmitDatagram(final DatagramReq req, final int seq) {
    final Integer me = addr.getAddress();
    if (me == null) {
      log.warning("Node address unknown - transmission failed");
      return;
    }
    final int to = req.getTo();
    final int protocol = req.getProtocol();
    Boolean reliability = req.getReliability();
    if (reliability == null) reliability = (to != 0);
    byte[] data = req.getData();
    if (data == null) data = new byte[0];
    InetSocketAddress ip = broadcastAddr;
    if (to != 0) {
      final InetSocketAddress a = (nodeAddr.get(to)!=null ? nodeAddr.get(to).addr: null);
      if (a != null) ip = a;
      log.fine("Node "+to+" => "+ip);
    }
    OutputPDU pdu = null;
    try {
      // An unfragmented packet has a 12-byte header, with the total length and fragment length
      // both equal to the data length.
      if (data.length <= RTU) {
        pdu = new OutputPDU(HDRLEN + RTU);
        pdu.write16(me);
        pdu.write16(to);
        pdu.write8(reliability ? RDGRAM : UDGRAM);
        pdu.write8(protocol);
        pdu.write16(seq);
        pdu.write16(data.length);
        pdu.write16(data.length);
        pdu.write(data);
        final byte[] bytes = pdu.toByteArray();
        if (ip != null) {
          final DatagramPacket packet = new DatagramPacket(bytes, bytes.length, ip);
          socket.send(packet);
        }
        if (to == 0)
          multicast(bytes);
      } else {
        // In fragment headers the length field holds 15 bits. From 32768 up, the top bit flags an
        // extra word with the higher bits, so 40000 is sent as 0x9C40 then 0x0001. The receiver
        // rebuilds 0x1C40 | (1 << 15) = 40000.
        final Fragmenter frag = new SimpleFragmenter();
        frag.setup(data, RTU);
        int count = 0;
        while (frag.hasMoreFragments()) {
          final byte[] fdata = frag.nextFragment();
          pdu = new OutputPDU(HDRLEN + fdata.length);
          pdu.write16(me);
          pdu.write16(to);
          pdu.write8(reliability ? RDGRAM : UDGRAM);
          pdu.write8(protocol);
          pdu.write16(seq);
          if (data.length < 32768)
            pdu.write16(data.length);
          else {
            pdu.write16((data.length & 0x7FFF) | 0x8000);
            pdu.write16((data.length >> 15) & 0xFFFF);
          }
          pdu.write16(fdata.length);
          pdu.write(fdata);
          final byte[] bytes = pdu.toByteArray();
          log.finest("Transmitting fragment "+seq+":"+count);
          if (ip != null) {
            final DatagramPacket packet = new DatagramPacket(bytes, bytes.length, ip);
            socket.send(packet);
          }
          if (to == 0)
            multicast(bytes);
          // Each fragment's PDU is closed here and the reference cleared, so the finally block
          // does not close it twice.
          pdu.close();
          pdu = null;
          count++;
          // delay for a bit between groups of transmissions
          if (count%delayAfter == 0 && delayBy > 0)
            delay(delayBy);
        }
      }
      log.fine("Transmitted "+(reliability?"":"un")+"reliable datagram "+seq+" to "+to+" protocol "+protocol+" ("+data.length+" bytes)");
      // The cache entry is created only on the first send, so resends do not reset retryLeft. With
      // retries 2 and timeout 0.5 the datagram is sent at about 0, 0.5 and 1.0 s; without an ACK,
      // the waker at about 1.5 s removes it, sends DatagramFailureNtf and marks the peer down.
      if (reliability) {
        final Integer key = seq;
        if (!txCache.containsKey(key)) {
          final CacheEntry e = new CacheEntry();
          e.req = req;
          e.retryLeft = retries;
          txCache.put(key, e);
        }
        add(new WakerBehavior(Math.round(1000.0f*timeout)) {
          @Override
          public void onWake() {
            final CacheEntry e = txCache.get(key);
            if (e != null) {
              if (e.retryLeft <= 0) {
                txCache.remove(key);
                send(trace(new DatagramFailureNtf(e.req)));
                // Link state is only updated for unicast destinations.
                if(e.req.getTo() > 0) updateLinkState(e.req.getTo(), null);
                log.fine("Datagram "+key+" dropped");
              } else {
                e.retryLeft--;
                transmitDatagram(e.req, key);
              }
            }
          }
        });
      } else {
        // Unreliable sends are reported as transmitted in a separate behavior, without waiting for
        // any reply.
        add(new OneShotBehavior() {
          @Override
          public void action() {
            send(trace(new DatagramTransmissionNtf(req)));
          }
        });
      }
    } catch (IOException ex) {
      log.warning(ex.toString());
    } finally {
      Utils.closeQuietly(pdu);
    }
  }

  /**
   * Every packet with a non-zero source that is neither this node's current nor previous address
   * refreshes that peer's link state, ads included. Ads and adinfo are handled before the
   * destination filter. Other packets are dropped unless addressed to this node or broadcast, and
   * are then decoded, reassembled if fragmented, de-duplicated, delivered as a DatagramNtf and, if
   * reliable, acknowledged.
   */
  private void receiveDatagram(byte[] bytes, InetSocketAddress ip) {
    Integer me = addr.getCachedAddress();
    if (me == null) {
      log.warning("Node address unknown - reception failed");
      return;
    }
    InputPDU pdu = null;
    try {
      pdu = new InputPDU(bytes);
      final int from = pdu.read16u();
      if (from > 0 && from != me && from != oldNodeAddress)
        updateLinkState(from, ip);
      final int to = pdu.read16u();
      final int type = pdu.read8u();
      if (type == AD) {
        log.finest("Received ad from "+from+" ("+ip+")");
        if (ip.getPort() != port)
          sendAdInfo(ip);
        return;
      }
      if (type == ADINFO) {
        log.finest("Received ad info from "+from+" ("+ip+")");
        digestAdInfo(pdu);
        return;
      }
      if (to != 0 && to != me) return;
      if (from == me) return;
      final int protocol = pdu.read8u();
      final int seq = pdu.read16u();
      int len = pdu.read16u();
      // Mirrors the extended-length encoding in transmitDatagram.
      if ((len & 0x8000) != 0) {
        len = (len & 0x7FFF) | (pdu.read16u() << 15);
      }
      final int fraglen = pdu.read16u();
      // Oversized fragments are dropped before any buffer is allocated.
      if (fraglen > RTU) return;
      // An ACK has type ACK, protocol byte UDGRAM (0) and no payload, and carries the acknowledged
      // seq and length.
      if (type == ACK && protocol == UDGRAM && fraglen == 0) {
        handleAck(from, seq, len, ip);
        return;
      }
      byte[] data = new byte[fraglen];
      pdu.read(data);
      // Only datagrams whose total length exceeds RTU arrive in fragments; smaller ones are
      // delivered straight away.
      if (len > RTU) {
        final String key = String.format("%d:%d:%d:%d:%d:%d", from, to, type, protocol, seq, len);
        Reassembler r = assemblers.get(key);
        if (r == null) {
          r = new SimpleReassembler();
          r.setup(len, RTU);
          log.finest("New reassembler " + key);
          assemblers.put(key, r);
          // The timeout runs from creation; if it fires first, the partial data is dropped and a
          // later fragment with the same key starts a new reassembler.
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
          log.finest("New fragment for reassembler " + key);
          r.addFragment(data);
          // Returns until the last fragment arrives, so a reliable fragmented datagram is ACKed
          // only once it is complete, and a missed ACK makes the sender resend every fragment.
          if (!r.hasFinishedReassembly()) return;
          data = r.getData();
          assemblers.remove(key);
        } catch (UnetException ex) {
          log.warning("Bad fragment received: "+ex.getMessage());
          return;
        }
      }
      final DatagramNtf msg = new DatagramNtf(topic(Topics.DATAGRAM));
      msg.setFrom(from);
      msg.setTo(to);
      final boolean reliability = (type == RDGRAM);
      msg.setProtocol(protocol);
      msg.setData(data);
      log.fine("Received datagram "+seq+" from "+from+" protocol "+protocol+" ("+len+" bytes)");
      // Duplicates are detected by source and sequence number alone, for both whole and
      // reassembled datagrams.
      final String key = Integer.toString(from)+":"+Integer.toString(seq);
      if (rxCache.contains(key))
        log.fine("Duplicate datagram!");
      else {
        send(trace(null, msg, "SOURCE"));
        rxCache.add(key);
        // At most one key is evicted per insertion, keeping the set at RX_CACHE_SIZE entries.
        if (rxCache.size() > RX_CACHE_SIZE) {
          final Iterator<String> it = rxCache.iterator();
          it.next();
          it.remove();
        }
      }
      // The ACK is sent even for a duplicate, so a sender whose earlier ACK was lost stops
      // retrying.
      if (reliability)
        transmitAck(from, seq, len, ip);
    } finally {
      Utils.closeQuietly(pdu);
    }
  }

  /**
   * Replies to the source socket address of the received packet instead of looking up nodeAddr. It
   * echoes seq and length in the same extended encoding and ends with a fragment length of 0,
   * which the receiver needs to recognise an ACK.
   */
  private void transmitAck(int to, int seq, int len, InetSocketAddress ip) {
    final Integer me = addr.getAddress();
    if (me == null) return;
    OutputPDU pdu = null;
    try {
      pdu = new OutputPDU(HDRLEN);
      pdu.write16(me);
      pdu.write16(to);
      pdu.write8(ACK);
      pdu.write8(UDGRAM);
      pdu.write16(seq);
      if (len < 32768)
        pdu.write16(len);
      else {
        pdu.write16((len & 0x7FFF) | 0x8000);
        pdu.write16((len >> 15) & 0xFFFF);
      }
      pdu.write16(0);
      final byte[] bytes = pdu.toByteArray();
      final DatagramPacket packet = new DatagramPacket(bytes, bytes.length, ip);
      socket.send(packet);
      log.fine("Transmitted ACK "+seq+" to "+to);
    } catch (IOException ex) {
      log.warning(ex.toString());
    } finally {
      Utils.closeQuietly(pdu);
    }
  }

  /**
   * Marks the peer up. An unknown seq, already ACKed or already failed, is ignored. A request with
   * reliability set explicitly gets DatagramDeliveryNtf; one that was reliable only by default,
   * such as a unicast with null reliability, gets DatagramTransmissionNtf.
   */
  private void handleAck(int from, int seq, int len, InetSocketAddress ip) {
    log.fine("Received ACK "+seq+" from "+from+" ("+len+" bytes)");
    updateLinkState(from, ip);
    final Integer key = seq;
    final CacheEntry e = txCache.get(key);
    if (e != null) {
      if (e.req.getReliability() != null)
        send(trace(new DatagramDeliveryNtf(e.req)));
      else
        send(trace(new DatagramTransmissionNtf(e.req)));
      txCache.remove(key);
    }
  }

  ///////////////////////////////////////////
  ///// RX socket monitor thread

  private class RxMonitor extends Thread {
    /**
     * Received datagrams longer than the 1500-byte buffer are truncated by DatagramPacket.
     */
    private final UdpLink agent;

    public RxMonitor(UdpLink agent) {
      this.agent = agent;
      setDaemon(true);
      setName(agent.getName() + " [monitor]");
    }

    @Override
    public void run() {
      try {
        // The timeout turns receive() into a poll, so SocketTimeoutException just loops back to
        // check quit.
        socket.setSoTimeout(monitorTimeout);
        while (!quit) {
          // A new buffer is needed for each packet because the bytes are processed later in a
          // behavior, and reusing one would let the next receive overwrite them.
          final byte[] buf = new byte[1500];
          final DatagramPacket packet = new DatagramPacket(buf, buf.length);
          try {
            socket.receive(packet);
            if (packet.getLength() > 0) {
              final byte[] data = packet.getData();
              final InetSocketAddress addr = (InetSocketAddress)packet.getSocketAddress();
              agent.add(new OneShotBehavior() {
                @Override
                public void action() {
                  receiveDatagram(data, addr);
                }
              });
            }
          } catch (SocketTimeoutException ex) {
          }
        }
      } catch (Exception ex) {
        // Any other failure stops the agent; either way the loop ends with the socket closed and
        // the field cleared.
        log.log(Level.SEVERE, ex.toString(), ex);
        agent.stop();
      }
      Utils.closeQuietly(socket);
      socket = null;
    }
  }

  ///////////////////////////////////////////
  ///// Documentation

  public static final String __doc__ = "# @@ - UDP link\n"+
  "\n" +
  "Link implementation over a UDP/IP wired or wireless network.\n"+
  "\n"+
  "## Parameters:\n"+
  "\n"+
  "### @@.port - UDP port number\n"+
  "### @@.broadcastAddress - broadcast IP address\n"+
  "### @@.monitorTimeout - UDP monitor socket timeout (ms)\n"+
  "### @@.timeout - reliable delivery ACK timeout (seconds)\n"+
  "### @@.retries - maximum retries for reliable delivery\n"+
  "### @@.advertise - time delay between advertisements (seconds)\n"+
  "### @@.delayAfter - number of UDP transmissions before a short delay\n"+
  "### @@.delayBy - short delay (in ms) between groups of UDP transmissions\n";


}
