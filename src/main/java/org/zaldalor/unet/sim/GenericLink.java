package org.zaldalor.unet.sim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Function;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Behavior;
import org.zaldalor.fjage.CyclicBehavior;
import org.zaldalor.fjage.Message;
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
import org.zaldalor.unet.DatagramTransmissionNtf;
import org.zaldalor.unet.Protocol;
import org.zaldalor.unet.RefuseRsp;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.UnetAgent;
import org.zaldalor.unet.link.LinkParam;
import org.zaldalor.unet.link.LinkStatusNtf;
import org.zaldalor.unet.nodeinfo.NodeInfo;

/**
 * A generic link agent for the simulator.  It supports acknowledgements for
 * reliable delivery and tracks the link status of known peers.
 */
public class GenericLink extends UnetAgent {

  public static final String title = "Generic link";
  public static final String description = "Generic link for simulator.";

  /**
   * Data rate in bits per second.
   */
  public float dataRate = 0;

  /**
   * Maximum transmission unit in bytes.
   */
  public int MTU = 1450;

  /**
   * Channel realization unit in bytes.  If RTU is smaller than MTU, the
   * fragmentation capability is advertised.
   */
  public int RTU = 1450;

  /**
   * Reliability (acknowledgement) enabled or disabled.
   */
  public boolean reliability = true;

  /**
   * Timeout for ACK in milliseconds.
   */
  public int ackTimeout = 100;

  /**
   * Indicates if broadcast is permitted.
   */
  public boolean broadcast = false;

  /**
   * Function that is called to check if a transmission should be received by a node.
   * The function should return true if the message should be received, false otherwise.
   * If not set, all transmissions are received.
   */
  public Function<RxInfo, Boolean> shouldReceive = null;

  /**
   * Interval in seconds after which a peer that has not been heard from is checked on.
   * If the check is not acknowledged, the link is downed and a LinkStatusNtf is sent
   * to notify the link failure.  If set to 0, peer checking is disabled.
   */
  public int keepAlive = 0;

  /**
   * Keep-alive polling period in milliseconds. Silence is therefore detected with up to one second
   * of lag beyond keepAlive.
   */
  private static final int KEEP_ALIVE_CHECK_INTERVAL = 1000;

  /**
   * RxInfo holds transmission and reception parameters that determine if a
   * transmission is received by a node.  These parameters may be examined by
   * a filter function shouldReceive to determine if a transmission should be
   * received.  The parameters include the transmit location, receive location,
   * and the range (Euclidean distance) between the two locations.
   */
  public class RxInfo {
    public double[] txLocation;
    public double[] rxLocation;
    public double range;
    public RxInfo(double[] txLocation, double[] rxLocation, double range) {
      this.txLocation = txLocation;
      this.rxLocation = rxLocation;
      this.range = range;
    }
  }

  private NodeInfo node = null;
  private int address = -1;
  private double[] location = null;
  private final Queue<TX> txQueue = new ArrayDeque<>();
  private long busyUntil = 0;
  private final Map<Integer,PeerInfo> knownPeers = new HashMap<>();

  private class PeerInfo {
    boolean active = false;
    long lastContactTime = 0;
  };

  private Behavior txBehavior = new CyclicBehavior() {
    @Override
    public void action() {
      // The channel is held busy until the current transmission's duration has elapsed, so queued
      // transmissions go out one at a time.
      if (busyUntil > currentTimeMillis()) {
        block(busyUntil - currentTimeMillis());
      } else {
        TX tx = txQueue.poll();
        // An empty queue blocks with no timeout. Every enqueue calls txBehavior.restart() to wake
        // this behavior.
        if (tx == null) block();
        else startTX(tx);
      }
    }
  };

  private class TX extends Message {
    private static final long serialVersionUID = 1L;
    public UUID uuid = UUID.randomUUID();
    public int from = 0;
    public int to = 0;
    public double[] txLocation;
    public int protocol = 0;
    public byte[] data = null;
    public boolean reliability = false;
    public int duration = 0;
    public Message req = null;
    public WakerBehavior timeout = null;
  }

  private class RX extends TX {
    private static final long serialVersionUID = 1L;
    double[] rxLocation;
    double range;
    private RX(TX tx) {
      recipient = tx.getRecipient();
      uuid = tx.uuid;
      from = tx.from;
      to = tx.to;
      txLocation = tx.txLocation;
      protocol = tx.protocol;
      data = tx.data;
      reliability = tx.reliability;
      duration = tx.duration;
      // Keep the original TX so the ACK can hand it back to the sender, which stops its timeout.
      req = tx;
    }
  }

  private class ACK extends Message {
    private static final long serialVersionUID = 1L;
    public int from = -1;
    public int to = -1;
    public Message req = null;
    public ACK(RX rx) {
      super(Performative.INFORM);
      recipient = rx.getRecipient();
      req = rx.req;
      from = rx.from;
      to = rx.to;
    }
  }

  @Override
  protected void setup() {
    register(Services.DATAGRAM);
    register(Services.LINK);

    if (reliability) addCapability(DatagramCapability.RELIABILITY);
    if (RTU < MTU) addCapability(DatagramCapability.FRAGMENTATION);
  }

  @Override
  protected void startup() {
    AgentID aid = agentForService(Services.NODE_INFO);
    // NodeInfo is used as a direct object in the same container. Without it, every DatagramReq
    // fails and nothing is received.
    if (aid != null) this.node = (NodeInfo)getContainer().getAgent(aid);
    add(txBehavior);

    add(new TickerBehavior(KEEP_ALIVE_CHECK_INTERVAL) {
      @Override
      public void onTick() {
        // keepAlive is in seconds. For example, 5 triggers a check once more than 5000 ms pass
        // without contact.
        if (keepAlive <= 0) return;
        for (Integer peerAddr: knownPeers.keySet()) {
          if (currentTimeMillis() - knownPeers.get(peerAddr).lastContactTime > 1000*keepAlive) {
            checkOn(peerAddr);
          }
        }
      }
    });
  }

  @Override
  protected Message processRequest(Message msg) {
    if (msg instanceof DatagramReq) {
      // A missing location also fails the request, since TX needs a transmit location.
      if (updateInfo() && location != null) return handleDatagramReq((DatagramReq)msg);
      else return new Message(msg, Performative.FAILURE);
    }
    return null;
  }

  @Override
  protected void processMessage(Message msg) {
    if (msg instanceof TX) {
      // Filtering and range both need this node's current address and location.
      if (!updateInfo() || location == null) return;
      TX tx = (TX)msg;
      if (tx.from == address) return; // ignore own transmissions
      if (tx.to != 0 && tx.to != address) return; // ignore transmissions to other nodes
      // Address 0 means broadcast. Broadcasts are dropped unless broadcast is enabled.
      if (tx.to == 0 && !broadcast) return; // ignore broadcast messages if broadcast is disabled
      RX rx = new RX(tx);
      rx.rxLocation = location;
      rx.range = 0;
      // Euclidean distance over the dimensions both locations share; extra coordinates are
      // ignored. For example, (0,0,0) to (3,4,0) gives 5.
      for (int i = 0; i < rx.txLocation.length && i < location.length; i++)
        rx.range += (rx.txLocation[i]-location[i])*(rx.txLocation[i]-location[i]);
      rx.range = Math.sqrt(rx.range);
      doRX(rx);
    } else if (msg instanceof ACK) {
      ACK ack = (ACK)msg;
      // ACKs are also sent to every node, so only the original sender acts on one.
      if (ack.from != address) return;
      TX tx = (TX)ack.req;
      // Stopping the waker keeps the failure notification and link-down from firing after a
      // successful delivery.
      if (tx.timeout != null) tx.timeout.stop();
      DatagramReq req = (DatagramReq)tx.req;
      if (tx.req != null) send(new DatagramDeliveryNtf(req));
      setLinkStatus(ack.to, true);
    }
  }

  public enum Param implements Parameter {
    peers
  }

  @Override
  protected List<Parameter> getParameterList() {
    return allOf(
      DatagramParam.class,
      LinkParam.class,
      Param.class
    );
  }

  public List<Integer> getPeers() {
    return new ArrayList<Integer>(knownPeers.keySet());
  }

  /**
   * This replaces all peers, marking each inactive with contact time 0. With keepAlive enabled,
   * each one is checked on the next tick.
   */
  public List<Integer> setPeers(List<Integer> peers) {
    knownPeers.clear();
    for (Integer peer: peers) {
      knownPeers.put(peer, new PeerInfo());
    }
    return getPeers();
  }

  ////////// private methods

  private void checkOn(Integer peer) {
    if (!updateInfo()) return;
    log.fine("Checking on peer "+peer);
    TX tx = new TX();
    tx.setPerformative(Performative.INFORM);
    tx.setRecipient(getAgentID());
    tx.from = address;
    tx.to = peer;
    // Protocol 2 marks check-on traffic. Failure, transmission and reception notifications are
    // skipped for it.
    tx.protocol = Protocol.LINK;
    tx.reliability = true;
    tx.txLocation = location;
    txQueue.add(tx);
    txBehavior.restart();
  }

  private boolean updateInfo() {
    if (node == null) {
      log.warning("Node info unavailable");
      return false;
    }
    this.address = node.getAddress();
    this.location = node.getLocation();
    if (location == null)
      log.warning("Location unavailable");
    return true;
  }

  private Message handleDatagramReq(DatagramReq req) {
    // Refusal checks run before anything is queued. A refused request never reaches the channel.
    if (Boolean.TRUE.equals(req.getReliability()) && !reliability) {
      return new RefuseRsp(req, "Reliability not supported");
    }
    if (req.getTo() == 0 && !broadcast) {
      return new RefuseRsp(req, "Broadcast not supported");
    }
    if (Boolean.TRUE.equals(req.getReliability()) && req.getTo() == 0) {
      return new RefuseRsp(req, "Broadcast not supported with reliability");
    }
    byte[] data = req.getData();
    int len = 0;
    if (data != null) len = data.length;
    // Null data counts as length 0.
    if (len > MTU) {
      return new RefuseRsp(req, "Data length exceeds MTU");
    }
    int proto = req.getProtocol();
    // Only protocol numbers 0 to 63 are accepted.
    if (proto < 0 || proto > Protocol.MAX) {
      return new RefuseRsp(req, "Bad protocol number");
    }
    TX tx = createTX(req);
    trace(req, tx);
    txQueue.add(tx);
    txBehavior.restart();
    return new Message(req, Performative.AGREE);
  }

  private TX createTX(DatagramReq req) {
    TX tx = new TX();
    tx.setPerformative(Performative.INFORM);
    tx.setRecipient(getAgentID());
    tx.from = address;
    tx.to = req.getTo();
    tx.protocol = req.getProtocol();
    tx.data = req.getData();
    tx.reliability = Boolean.TRUE.equals(req.getReliability());
    tx.txLocation = location;
    tx.req = req;
    return tx;
  }

  private void startTX(TX tx) {
    // Refresh the location at send time, since the node may have moved since the request was
    // queued.
    updateInfo(); // update before sending it out
    tx.txLocation = location;
    if (tx.data != null && dataRate > 0)
      tx.duration = (int)(8000*tx.data.length/dataRate);
    // busyUntil is an absolute agent time, not a delay.
    busyUntil = currentTimeMillis()+tx.duration;
    // The recipient is this agent's own ID, so every same-named link agent receives the TX,
    // including this one. processMessage drops that echo.
    platformSend(tx); // broadcast it out
    if (tx.reliability) {
      // The ACK window covers the send time plus ackTimeout. For example, 1000 + 100 gives 1100 ms
      // before the peer is declared down.
      tx.timeout = new WakerBehavior(tx.duration+ackTimeout) {
        @Override
        public void onWake() {
          DatagramReq req = (DatagramReq)tx.req;
          if (tx.protocol != Protocol.LINK) send(new DatagramFailureNtf(req)); // skip failureNtf for checkOns
          setLinkStatus(tx.to, false);
        }
      };
      add(tx.timeout);
    }
    else if (tx.protocol != Protocol.LINK) {
      // skip transmissionNtf for checkOns
      DatagramTransmissionNtf msg = new DatagramTransmissionNtf(tx.req);
      msg.setTo(tx.to);
      send(trace(tx, msg));
    }
  }

  private void setLinkStatus(int peer, boolean active) {
    PeerInfo peerInfo = knownPeers.get(peer);
    // If linkStatus is unchanged, just update last contact time
    if (peerInfo != null && peerInfo.active == active) {
      peerInfo.lastContactTime = currentTimeMillis();
      return;
    }
    // set linkStatus
    if (peerInfo == null) {
      peerInfo = new PeerInfo();
    }
    peerInfo.active = active;
    // When a peer goes down its last contact time is left stale, so keep-alive keeps checking on
    // it every tick.
    if (active) {
      peerInfo.lastContactTime = currentTimeMillis();
    }
    // Peers are added on first contact, so knownPeers grows with every address that is heard or
    // acknowledged.
    knownPeers.put(peer, peerInfo);
    LinkStatusNtf ntf = new LinkStatusNtf();
    ntf.setRecipient(topic());
    ntf.setTo(peer);
    ntf.setUp(active);
    send(ntf);
  }

  private void doRX(RX rx) {
    final DatagramNtf msg = new DatagramNtf();
    msg.setFrom(rx.from);
    msg.setTo(rx.to);
    msg.setProtocol(rx.protocol);
    if (rx.data != null) msg.setData(rx.data);
    else msg.setData(new byte[0]);
    msg.setRecipient(topic(org.zaldalor.unet.Topics.DATAGRAM));
    // A zero-duration reception is delivered now. Otherwise delivery waits until the transmission
    // would end. Range is only passed to the filter and adds no delay.
    if (rx.duration <= 0) {
      // set up rx message now
      if (shouldReceive != null) {
        RxInfo info = new RxInfo(rx.txLocation, rx.rxLocation, rx.range);
        if (!shouldReceive.apply(info)) return;
      }
      log.finer("RX from "+rx.from+" to "+rx.to+" protocol "+rx.protocol+" data "+rx.data);
      if (rx.protocol != Protocol.LINK) send(trace(rx.req, msg)); // skip rxNtf for checkOns
      // An ACK goes out only when the sender asked for reliability. The shouldReceive filter above
      // also suppresses the ACK.
      if (rx.reliability) platformSend(new ACK(rx)); // skip trace for ACKs
      setLinkStatus(rx.from, true);
    } else {
      // set up rx message at end time
      add(new WakerBehavior(rx.duration) {
        @Override
        public void onWake() {
          if (shouldReceive != null) {
            RxInfo info = new RxInfo(rx.txLocation, rx.rxLocation, rx.range);
            if (!shouldReceive.apply(info)) return;
          }
          log.finer("RX from "+rx.from+" to "+rx.to+" protocol "+rx.protocol+" data "+rx.data.length+" bytes");
          if (rx.protocol != Protocol.LINK) send(trace(rx.req, msg)); // skip rxNtf for checkOns
          if (rx.reliability) platformSend(new ACK(rx)); // skip trace for ACKs
          setLinkStatus(rx.from, true);
        }
      });
    }
  }

}
