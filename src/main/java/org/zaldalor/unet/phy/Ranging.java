package org.zaldalor.unet.phy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.MessageFilter;
import org.zaldalor.fjage.OneShotBehavior;
import org.zaldalor.fjage.Performative;
import org.zaldalor.unet.InputPDU;
import org.zaldalor.unet.OutputPDU;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.ParameterReq;
import org.zaldalor.fjage.param.ParameterRsp;
import org.zaldalor.unet.Protocol;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.UnetAgent;
import org.zaldalor.unet.Utils;
import org.zaldalor.unet.nodeinfo.NodeInfoParam;

/**
 * Message Based 2 way Time of flight ranging class
 */
public class Ranging extends UnetAgent {
  /**
   * Frames carrying this protocol number are parsed as ranging messages; frames of other protocols
   * are used only for one-way ranges, and only when they carry a transmit timestamp.
   */
  private final static int PROTOCOL = Protocol.RANGING;

  /**
   * Message type codes, sent as the first payload byte of every ranging frame.
   */
  private final int SYNC_REQ =  1;
  private final int SYNC_RSP =  2;
  private final int SYNC_NTF =  3;
  private final int BEACON_REQ =  4;
  private final int TX_REQ =  5;

  private AgentID phy;
  private AgentID notify;
  /**
   * Written by the doSync behaviour from the TxFrameNtf and read when the SYNC_RSP arrives. A
   * second sync started before that response arrives overwrites it.
   */
  private long t1; // temp variable to hold t1

  private float minRange = -10; // in m
  private float maxRange = 3000; // in m
  /**
   * A sync entry is dropped once its bad-range count exceeds this value. With 10, that happens on
   * the 11th bad range since the last sync.
   */
  private int badRangethr = 10;
  /**
   * Entries expire at creation time plus this value. With 0 they are never valid, so every
   * RangeReq goes through two-way sync.
   */
  private int lifetime = 0; // seconds

  /**
   * Set by transmitSync only on AGREE and matched against TxFrameNtf.inReplyTo in doSync. Any
   * transmission in between replaces it.
   */
  private String txReqMessageID = null;
  /**
   * Sync state for one peer. nodeTimeOfs is the peer clock minus the local clock in microseconds;
   * validTill is in agent milliseconds.
   */
  private class RangeInfo {
    public RangeInfo(long nodeTimeOfs,  float badCount, long validTill) {
      this.nodeTimeOfs = nodeTimeOfs;
      this.badCount = badCount;
      this.validTill = validTill;
    }
    public long nodeTimeOfs; // time offset in microseconds
    public float badCount;
    public long validTill; // valid till this timestamp
    public boolean isValid(){
      // Strictly before validTill. An entry is invalid from its expiry instant onward.
      if(currentTimeMillis() < validTill)
        return true;
      return false;
    }
  };

  /**
   * Keyed by peer node address.
   */
  private Map<Integer, RangeInfo> rangeMap = new HashMap<Integer, RangeInfo> ();

  @Override
  protected void setup() {
    register(Services.RANGING);
    notify = topic();
  }

  @Override
  protected void startup() {
    phy = agentForService(Services.PHYSICAL);
    if (phy == null) {
      log.severe("PHY agent not found, aborting...");
      stop();
    return;
    }
    subscribe(topic(phy));
    // The snoop topic delivers frames addressed to other nodes, which feed handleSnoopRxPacket.
    subscribe(topic(phy,"snoop"));
  }

  @Override
  protected List<Parameter> getParameterList() {
    return allOf(RangeParam.class);
  }

  /**
   * processes incoming requests
   */
  @Override
  protected Message processRequest(Message msg) {
    if (msg instanceof RangeReq)
      return processRangeRequest(msg);
    else if (msg instanceof BeaconReq)
      return processBeaconReq(msg);
    else if (msg instanceof ClearSyncReq)
      return processClearSyncReq(msg);
    else if (msg instanceof SyncInfoReq)
      return processSyncInfoReq(msg);
    return null;
  }

  /**
   * This method processes ClearSyncReq
   *
   * @param req Received ClearSyncReq
   *
   * @return <code>Message</code> AGREE - if sync information is cleared
   *         <code>Message</code> FAILURE - for an invalid node address
   */
  private Message processClearSyncReq(Message req) {
    ClearSyncReq msg = (ClearSyncReq)req;
    int node = msg.getNode();
    Message rsp = new Message(msg, Performative.NOT_UNDERSTOOD);
    rsp.setPerformative(Performative.AGREE);
    // Addresses 1..126 remove one entry and 0 clears all entries. Anything else, including 127 and
    // negatives, gets FAILURE.
    if(node > 0 && node < 127){
      rangeMap.remove(node);
    }
    else if(node == 0){
      rangeMap.clear();
    }
    else {
      rsp.setPerformative(Performative.FAILURE);
    }
    return rsp;
  }

  /**
   * processes incoming notifications
   */
  @Override
  protected void processMessage(Message msg) {
    if (msg instanceof RxFrameNtf)
      handleNotification((RxFrameNtf)msg);
  }

  /**
   * This method processes SyncInfoReq.
   *
   * @param req Received SyncInfoReq
   *
   * @return <code>Message</code> SyncInfoRsp - Sync information is successful
   *         <code>Message</code> FAILURE - otherwise
   */
  private Message processSyncInfoReq(Message msg) {
    SyncInfoReq req = (SyncInfoReq) msg;
    // The stored entry is returned even after validTill has passed; the caller must compare
    // validTill itself.
    if(rangeMap.containsKey(req.getTo())){
      RangeInfo rinfo =  rangeMap.get(req.getTo());
      SyncInfoRsp rsp = new SyncInfoRsp(req);
      rsp.setPeer(req.getTo());
      rsp.setOffset(rinfo.nodeTimeOfs);
      rsp.setValidTill(rinfo.validTill);
      return rsp;
    }
    else{
      return new Message(req, Performative.FAILURE);
    }
  }

  /**
   * This method processes BeaconReq. Just broadcast a timestamped beacon
   *
   * @param req Received BeaconReq
   *
   * @return <code>Message</code> AGREE
   */
  private Message processBeaconReq(Message req) {
    BeaconReq msg = (BeaconReq)req;
    Message rsp = new Message(msg, Performative.AGREE);
    // Broadcast (address 0), timestamped, no payload. AGREE is returned before the frame goes out,
    // and a failed transmission is only logged.
    transmit(phy, 0, msg.getChannel(), 1, null);
    return rsp;
  }

  /**
   * This method does the following:
   * - processes Req and generates a sync transmit request to the physical layer.
   *
   * @param req Received RangeReq
   *
   * @return <code>Message</code> AGREE if a transmission is scheduled
   *         <code>Message</code> FAILURE otherwise
   */
  private Message processRangeRequest(Message req) {
    RangeReq msg = (RangeReq)req;
    Message rsp = new Message(msg, Performative.NOT_UNDERSTOOD);
    if (msg.getTo() <= 0) {
      log.warning("Range request failed; destination field missing");
      rsp.setPerformative(Performative.FAILURE);
      return rsp;
    }
    boolean isTwoWayRanging = true;
    // With a still-valid offset, a one-way range is enough. Forcing reqBeacon makes the beacon
    // branch below always run.
    if(rangeMap.containsKey(msg.getTo()) && rangeMap.get(msg.getTo()).validTill > currentTimeMillis()){
      isTwoWayRanging = false;
      msg.setReqBeacon(true);
    }

    if(isTwoWayRanging){
      rsp.setPerformative(Performative.FAILURE);
      if(doSync(msg)){
        rsp.setPerformative(Performative.AGREE);
      }
      else{
        log.warning("Sync request failed!");
      }
    }
    else{
      rsp.setPerformative(Performative.FAILURE);
      if(msg.isTxBeacon() || msg.isReqBeacon()){
        int dst = 0;
        if(msg.getTo()>0){
          dst = msg.getTo();
        }
        byte[] buf = null;
        if(msg.isReqBeacon()){
          buf = new byte[1];
          buf[0] = BEACON_REQ;
        }
        // The frame is timestamped only when isTxBeacon is set. The BEACON_REQ byte asks the peer
        // to answer with a timestamped beacon, from which a one-way range is computed.
        transmit(phy, dst, msg.getChannel(), msg.isTxBeacon() ? 1 : 0, buf);
        rsp.setPerformative(Performative.AGREE);
      }
    }
    return rsp;
  }

  /**
   * This method does the following:
   * - Check for destination address
   * - Handle RX frames from neighbors and nodes
   *
   * @param msg   received RxFrameNtf
   *
   */
  private void handleNotification(RxFrameNtf msg) {
    if (msg.getSender().equals(phy)) {
      int myAddr;
      AgentID nodeinfo = agentForService(Services.NODE_INFO);
      if (nodeinfo == null) {
        log.warning("Agent for NODE_INFO not found, ignoring RxFrameNtf");
        return;
      }
      ParameterReq addrReq = new ParameterReq(nodeinfo);
      addrReq.get(NodeInfoParam.address);
      // This blocks up to 1000 ms on every received frame to learn the local address.
      ParameterRsp response = (ParameterRsp) request(addrReq, 1000);
      if (response == null) {
        log.warning("Unable to fetch node address, ignoring RxFrameNtf");
        return;
      }
      myAddr = ((Number) response.get(NodeInfoParam.address)).intValue();
      if (msg.getProtocol() == PROTOCOL) {
        // Frames for this node or broadcast run the protocol. Overheard frames are only used for
        // third-party sync and ranging.
        if (msg.getTo() == myAddr || msg.getTo() == 0) {
          handleRxPacket(msg, myAddr);
        }
        else {
          handleSnoopRxPacket(msg);
          extractRangeInfo(msg, myAddr);
        }
      }
      else { // other protocol frame received
         if(msg.getTxTime() != null) { //check if Time stamp
           extractRangeInfo(msg, myAddr);
         }
      }
    }
  }

  /**
   * Schedule sending out a sync request
   *
   * @param msg RangeReq
   *
   * @return <code>boolean</code> true once the sync request is scheduled
   */
  private boolean doSync(RangeReq msg){
    // Always returns true: the exchange runs later in a behaviour, and its failures are only
    // logged.
    OneShotBehavior tb = new OneShotBehavior() {
        @Override
        public void action() {
          int dst = msg.getTo();
          byte[] pdu = new byte[1];
          pdu[0] = SYNC_REQ;
          // SYNC_REQ is sent without a frame timestamp. t1 comes instead from the TxFrameNtf that
          // answers the transmit request.
          if (!transmitSync(phy, dst, msg.getChannel(), 0, pdu)) {
            log.warning("Transmission (sync #1) failed!");
            return;
          }

          MessageFilter mfilter = new MessageFilter() {
              public boolean matches(Message msg) {
                if (msg instanceof TxFrameNtf) {
                  TxFrameNtf ntf = (TxFrameNtf)msg;
                  if(ntf.getInReplyTo().equals(txReqMessageID)){
                    return true;
                  }
                }
                return false;
              }
            };
          // If no matching notification arrives within 5000 ms, t1 keeps its previous value.
          TxFrameNtf acnf = (TxFrameNtf)receive(mfilter, 5000);
          txReqMessageID = null;
          if(acnf == null){
            log.warning("Transmission (sync #2) failed!");
            return;
          }
          t1 = acnf.getTxTime();
        }
      };
      add(tb);
      return true;
    }

  /**
   * Transmit utility
   *
   * @param aid AgentID (phy)
   * @param dst Destination node address
   * @param type Type of the frame (LOW/HIGH)
   * @param tstamp Time Stamp mode
   * @param data Bytestream
   */
  private void transmit(AgentID aid, int dst, int type, int tstamp, byte[] data){
    // Queues the transmission and returns at once. A refusal by the PHY is only logged.
    OneShotBehavior tb = new OneShotBehavior() {
        @Override
        public void action() {
          if (!transmitSync(aid, dst, type, tstamp, data)) {
             log.warning("Transmission failed!");
          }
        }
      };
      add(tb);
    return;
  }


  /**
   * Transmit utility
   *
   * @param aid AgentID (phy)
   * @param dst Destination node address
   * @param type Type of the frame (LOW/HIGH)
   * @param tstamp Time Stamp mode
   * @param data Bytestream
   *
   * @return boolean TxFrameReq status
   */
  private boolean transmitSync(AgentID aid, int dst, int type, int tstamp, byte[] data) {
    TxFrameReq req = new TxFrameReq();
    req.setRecipient(phy);
    req.setTo(dst);
    req.setProtocol(PROTOCOL);
    // Type 0 leaves the PHY's frame type unchanged.
    if(type != 0)
      req.setType(type);
    if(tstamp != 0)
      req.setTimestamped(true);
    // An empty payload becomes one zero byte. Receivers read type 0 from it and handle it as a
    // plain beacon.
    if(data == null)
      data = new byte[1];

    req.set16BitTS(false);
    req.setData(data);

    // Blocks up to 1000 ms. Only an AGREE records the message ID used for TxFrameNtf matching.
    Message rsp = request(req, 1000);
    if (rsp != null && rsp.getPerformative() == Performative.AGREE) {
      txReqMessageID = req.getMessageID();
      return true;
    }
    else{
      return false;
    }
  }

  /**
   * Handle incoming packet utility
   *
   * @param msg RxFrameNtf
   * @param myAddr Local node address
   */
  private void handleRxPacket(RxFrameNtf msg, int myAddr){
    byte[] buf = msg.getData();
    if (buf == null || buf.length == 0) {
      return;
    }
    InputPDU pdu = null;
    OutputPDU opdu = null;
    long t4;
    long t2;
    long t3;
    long dt;
    float range;
    int peer;
    byte[] pduBytes;
    long time = 0;
    int type = 0;

    try{
      pdu = new InputPDU(buf);
      type = pdu.read8u();
      peer = msg.getFrom();
      time = msg.getRxTime();

      switch (type) {
        case SYNC_REQ:
          log.info("Sync request from node " + peer);
          if (peer > 0 && peer <= 127){
            // 1 type byte plus 6 bytes for the 48-bit receive time t2.
            opdu = new OutputPDU(7);
            opdu.write8(SYNC_RSP);
            opdu.write48(time);
            // Sent timestamped so the requester receives t3 as the frame's transmit time.
            transmit(phy, peer, msg.getType(), 1, opdu.toByteArray());
          }
          break;
        case SYNC_RSP:
          log.info("Sync response from node " + peer);
          t4 = time;
          t2 = pdu.read48();
          t3 = msg.getTxTime();
          log.fine("t1="+t1);
          log.fine("t2="+t2);
          log.fine("t3="+t3);
          log.fine("t4="+t4);
          // t2-t1 = tof+dt and t4-t3 = tof-dt, so the sum is twice the time of flight in
          // microseconds. Example: tof 1000 us, dt 500 us gives 1500+500 = 2000, and at 1500 m/s,
          // 1500/2e6*2000 = 1.5 m.
          range = (getPropagationSpeed()/2e6f)*(t2-t1+t4-t3);
          // Peer clock minus local clock. In the example, (1500-500)/2 = 500 us.
          dt = ((t2-t1)-(t4-t3)) / 2;
          log.info("range = " + range + " m");
          log.info("dt = " + dt + " us");
          if (peer <= 0 || peer > 127)
            break;
          if(range < minRange || range > maxRange){
            log.info("range out of limit, sync results should be ignored");
            sendBadRangeNtf(peer,msg.getTo(),range);
            break;
          }
          if(rangeMap.containsKey(peer))
            rangeMap.remove(peer);
          // lifetime*1000 is int arithmetic and overflows above 2147483 seconds.
          rangeMap.put(peer, new RangeInfo (dt, 0, currentTimeMillis()+lifetime*1000));
          sendSyncRangeNtf(peer, msg.getTo(), range, dt, true);
          opdu = new OutputPDU(9);
          opdu.write8(SYNC_NTF);
          // Negated so the peer stores this node's clock minus its own.
          opdu.write48(-dt);
          // The range is sent in 0.1 m units as 16 bits. For example, 12.34 m is sent as 123.
          opdu.write16(Math.round(range*10));
          pduBytes = opdu.toByteArray();
          transmit(phy, peer, msg.getType(), 0, pduBytes);
          break;
        case SYNC_NTF:
          log.info("Sync notification from node " + peer);
          // Already this node's offset as seen from the peer, so it is stored without conversion.
          // A received range is not checked against minRange or maxRange.
          dt = pdu.read48();
          if (pdu.available() > 0) {
            range = pdu.read16() / 10f;
            log.info("dt = " + dt + " us, range = " + range + " m");
            if (peer <= 0 || peer > 127)
              break;
            sendSyncRangeNtf(peer, msg.getTo(), range, dt, true);
          }
          else {
            log.info("dt = " + dt + " us");
            if (peer <= 0 || peer > 127)
              break;
            sendSyncNtf(peer, dt, true);
          }
          if(rangeMap.containsKey(peer))
            rangeMap.remove(peer);
          rangeMap.put(peer, new RangeInfo (dt, 0, currentTimeMillis()+lifetime*1000));
          break;
        case BEACON_REQ:
          log.info("Beacon request from node " + peer);
          if (peer > 0 && peer <= 127) {
            transmit(phy, peer, msg.getType() , 1, null); // send timestamped beacon to the requesting node
            extractRangeInfo(msg,myAddr);
          }
          break;
        case TX_REQ:
          log.info("Beacon request from node(txreq) " + peer);
          if (peer > 0 && peer <= 127) {
            extractRangeInfo(msg,myAddr);
          }
          break;
        // Includes the one-zero-byte beacon. A range is only computed for peers that have a sync
        // entry.
        default: //Just beacon frames
          log.info("timestampped packet received from node(txreq) " + peer);
          if(rangeMap.containsKey(peer) && peer > 0 && peer <= 127) {
            extractRangeInfo(msg,myAddr);
          }
          break;
      }
    }
    finally {
      Utils.closeQuietly(pdu);
      Utils.closeQuietly(opdu);
    }
  }


  /**
   * Fetches the propagation speed from the PHY, defaulting to 1500 m/s
   *
   */
  private float getPropagationSpeed() {
    ParameterReq speedReq = new ParameterReq(phy);
    speedReq.get(PhysicalParam.propagationSpeed);
    ParameterRsp response = (ParameterRsp) request(speedReq, 1000);
    int speed = 1500;
    if (response == null)
      log.warning("Propagation speed request failed");
    else
      speed = ((Number) response.get(PhysicalParam.propagationSpeed)).intValue();
    return speed;
  }

  /**
   * utility method
   *
   */
  private void extractRangeInfo(RxFrameNtf msg, int myAddr){
    // One-way range: the local receive time is converted to the sender's clock with the stored
    // offset, then the sender's transmit time is subtracted.
    Long time;
    Long tstamp;
    // Shadows the t1 field; the pending sync value is not touched here.
    long t1;
    long t2;
    float range;
    time = msg.getTxTime();
    if(time == null)
      return;
    tstamp = msg.getRxTime();
    if(tstamp == null)
      return;
    int src= msg.getFrom();
    if(!rangeMap.containsKey(src))
      return;
    long p, n;
    t2 = tstamp + rangeMap.get(src).nodeTimeOfs ; // local timestamp
    t1 = time;
    if(msg.is16BitTS()==false) {
      t1 = time;
    }
    else { // if timestamp is 16bit roll over
      t1 = time;
      // The wrapping timestamp has period p = 4194304 us. The unwrap adds the multiple of p that
      // brings t1 nearest t2, so it holds only while the true difference stays under p/2. Example:
      // t2 = 4195000, t1 = 300 gives n = 1, t1 = 4194604, difference 396 us.
      p = 4194304;
      n = Math.round((double)(t2 - t1)/p);
      t1 = t1 + n*p;
    }
    // For example, 396 us at 1500 m/s gives 0.594 m.
    range = getPropagationSpeed()*(t2-t1)/1e6f;
    log.info("range to node " + src + " = " + range + " m");
    if(range < minRange || range > maxRange){
      log.info("range out of limit, ignored");
       //count number of bad ranges
      rangeMap.get(src).badCount += 1;
      if(rangeMap.get(src).badCount > badRangethr)
        rangeMap.remove(src);
      sendBadRangeNtf(src,myAddr,range);
    }
    else{
      // An expired entry is still used, but the range is flagged invalid.
      sendRangeNtf(src,myAddr,range,rangeMap.get(src).isValid());
    }
  }

  /**
   * Handle incoming snooped each way packets
   *
   * @param msg Received RxFrameNtf
   */
  private void handleSnoopRxPacket(RxFrameNtf msg){
    byte[] buf = msg.getData();
    if (buf == null || buf.length == 0) {
      return;
    }
    InputPDU pdu = null;
    try{
      pdu = new InputPDU(buf);
      int type = pdu.read8u();
      // Only SYNC_NTF between two other nodes is used. Its payload is sender clock minus recipient
      // clock.
      if (type != SYNC_NTF){
        return; // not interested in other packets
      }
      int from = msg.getFrom();
      int to = msg.getTo();
      log.info("Sync notification from node " + from + " to " + to);
      long dt = pdu.read48();
      float range = pdu.read16() / 10f;
      log.info("dt = " + dt + " us, range = " + range + " m");
      if (from <= 0 || to <= 0 || from > 127 || to > 127){
        return; // from and to address must be valid
      }
      if(!rangeMap.containsKey(from) && rangeMap.containsKey(to)){// update from as local synced
        // (from - local) = (from - to) + (to - local).
        dt += rangeMap.get(to).nodeTimeOfs;
        rangeMap.put(from, new RangeInfo (dt, 0, currentTimeMillis()+lifetime*1000));
        sendSyncNtf(from, dt, true);
      }
      else if(rangeMap.containsKey(from) && !rangeMap.containsKey(to)){ // update to
        // (to - local) = (from - local) - (from - to). If both entries or neither exist, no offset
        // is changed.
        dt = rangeMap.get(from).nodeTimeOfs - dt;
        rangeMap.put(to, new RangeInfo (dt, 0, currentTimeMillis()+lifetime*1000));
        sendSyncNtf(to, dt, true);
      }
      sendRangeNtf(to, from, range, true);
    }
    finally {
      Utils.closeQuietly(pdu);
    }
  }

  /**
   * utility method
   */
  private void sendSyncNtf(int peer, long ofs, boolean isValid) {
    RangeNtf ntf = new RangeNtf();
    ntf.setRecipient(notify);
    ntf.setFrom(peer);
    // Address 0 marks an offset-only notification carrying no range.
    ntf.setTo(0);
    ntf.setOffset(ofs);
    ntf.setValid(isValid);
    log.fine(ntf.toString());
    send(ntf);
  }

  /**
   * utility method
   */
  private void sendRangeNtf(int from, int to, float range, boolean isValid) {
    RangeNtf ntf = new RangeNtf();
    ntf.setRecipient(notify);
    ntf.setFrom(from);
    ntf.setTo(to);
    // Rounds to 0.01 m. For example, 12.345678 becomes 12.35.
    ntf.setRange((float)(Math.round(range*100)/100.0)); //two decimal places
    ntf.setValid(isValid);
    log.fine(ntf.toString());
    send(ntf);
  }

  /**
   * utility method
   */
  private void sendBadRangeNtf(int from, int to, float range) {
    BadRangeNtf ntf = new BadRangeNtf();
    ntf.setRecipient(notify);
    ntf.setFrom(from);
    ntf.setRange((float)(Math.round(range*100)/100.0));
    log.fine(ntf.toString());
    send(ntf);
  }

  /**
   * utility method
   */
  private void sendSyncRangeNtf(int from, int to, float range, long dt, boolean isValid) {
    RangeNtf ntf = new RangeNtf();
    ntf.setRecipient(notify);
    ntf.setFrom(from);
    ntf.setTo(to);
    ntf.setRange((float)(Math.round(range*100)/100.0));
    ntf.setOffset(dt);
    ntf.setValid(isValid);
    log.fine(ntf.toString());
    send(ntf);
  }

  // minimum range in m for accepting a range measurement
  public float getMinRange() {
    return minRange;
  }
  public float setMinRange(float minRange) {
    // A negative lower bound admits slightly negative computed ranges.
    this.minRange = minRange;
    return this.minRange;
  }

  //maximum range in m for accepting a range measurement
  public float getMaxRange() {
    return maxRange;
  }
  public float setMaxRange(float maxRange) {
    this.maxRange = maxRange;
    return this.maxRange;
  }

  // number of seconds the synchronization with a neighbor is used for measuring the range before
  // re-synchronization is needed
  public int getLifetime() {
    return lifetime;
  }
  public int setLifetime(int lifetime) {
    // 0 makes every sync entry expire immediately.
    this.lifetime = lifetime;
    return this.lifetime;
  }

  // maximum number of bad range measurements to ignore before removing sync info.
  public int getMaxBadRangeCnt() {
    return badRangethr;
  }
  public void setMaxBadRangeCnt(int count) {
    // The threshold applies to bad ranges counted since the entry was last replaced, not to
    // consecutive bad ranges.
    badRangethr = count;
  }
}
