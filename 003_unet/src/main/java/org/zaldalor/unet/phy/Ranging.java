/*
 * Ranging agent that measures acoustic range and clock offset to peer nodes over the physical
 * layer. A RangeReq starts a two-way exchange (SYNC_REQ, timestamped SYNC_RSP, optional SYNC_NTF)
 * when no unexpired sync entry exists for the target. Otherwise it sends a one-way timestamped
 * frame that relies on the stored clock offset. Frames from the PHY topic, including overheard
 * ones, are decoded to update the shared rangeMap of per-node offsets. Results go out as RangeNtf,
 * BadRangeNtf or offset-only RangeNtf messages, either to the requester of a matching pending
 * RangeReq or to the agent's own topic. The setup and startup methods must run first, because
 * every transmit and parameter query is sent to the PHY agent found at startup.
 */
package org.zaldalor.unet.phy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.MessageFilter;
import org.zaldalor.fjage.OneShotBehavior;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.WakerBehavior;
import org.zaldalor.unet.InputPDU;
import org.zaldalor.unet.NodeAddressCache;
import org.zaldalor.unet.OutputPDU;
import org.zaldalor.unet.Parameter;
import org.zaldalor.unet.ParameterReq;
import org.zaldalor.unet.ParameterRsp;
import org.zaldalor.unet.Protocol;
import org.zaldalor.unet.RefuseRsp;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.UnetAgent;
import org.zaldalor.unet.Utils;

public class Ranging extends UnetAgent {
    // Constants
    private static final int PROTOCOL = Protocol.RANGING;
    /**
     * How long a RangeReq stays in pending after it is accepted; once the waker removes it, later
     * results for that node go to the topic instead of the requester.
     */
    private static final long CLEANUP_TIMEOUT = 15000; // milliseconds

    // Sync Constants
    private final int SYNC_REQ = 1;
    private final int SYNC_RSP = 2;
    private final int SYNC_NTF = 3;
    private final int BEACON_REQ = 4;

    // Attributes
    private AgentID phy;
    private AgentID notify;
    /**
     * Local transmit time of the most recent SYNC_REQ, set by doSync from the TxFrameNtf and read
     * when the matching SYNC_RSP arrives.
     */
    private long t1;
    /**
     * Results below minRange or above maxRange are reported as BadRangeNtf; the negative lower
     * bound lets slightly negative computed ranges through.
     */
    private float minRange = -10;
    private float maxRange = 6500;
    /**
     * An entry is dropped from rangeMap when its badCount goes above this value, so with 10 the
     * eleventh out-of-range one-way result removes it.
     */
    private int badRangethr = 10;
    /**
     * Sync lifetime in seconds; with 0, new entries get validTill equal to the current time, so
     * they never count as valid and no SYNC_NTF is sent back.
     */
    private int lifetime = 0;
    /**
     * ID of the last TxFrameReq the PHY agreed to; doSync's filter matches the TxFrameNtf whose
     * inReplyTo equals it.
     */
    private String txReqMessageID = null;
    /**
     * Accepted RangeReqs waiting for a result, guarded by its own monitor because the cleanup
     * waker and the notification path both change it.
     */
    private List<RangeReq> pending = new ArrayList<RangeReq>();
    private NodeAddressCache addr = new NodeAddressCache(this, true);
    private int channel = 1;

    /*
     * (non-Javadoc)
     * 
     * @see org.zaldalor.fjage.Agent#setup()
     */
    @Override
    protected void setup() {
        register(Services.RANGING);
        notify = topic();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.zaldalor.fjage.Agent#startup()
     */
    @Override
    protected void startup() {
        phy = agentForService(Services.PHYSICAL);
        if (phy == null) {
            log.severe("PHY agent not found, aborting...");
            stop();
            return;
        }

        subscribe(topic(phy));
        subscribe(topic(phy, "snoop"));
    }

    /**
     * Sync state for one peer: nodeTimeOfs is the peer clock minus the local clock in
     * microseconds, and badCount counts out-of-range one-way results.
     */
    private class RangeInfo {
        public long nodeTimeOfs;
        public float badCount;
        public long validTill;
        
        public RangeInfo(long offset, float count, long validtill) {
            this.nodeTimeOfs = offset;
            this.badCount = count;
            this.validTill = validtill;
        }
        
        public boolean isValid() {
            if (currentTimeMillis() < validTill)
                return true;
            else
                return false;
        }
    };
    /**
     * Keyed by peer node address; filled by SYNC_RSP, SYNC_NTF and overheard SYNC_NTF frames, and
     * emptied by ClearSyncReq or repeated bad ranges.
     */
    private Map<Integer, RangeInfo> rangeMap = new HashMap<Integer, RangeInfo>();

    @Override
    protected List<Parameter> getParameterList() {
        return allOf(RangeParam.class);
    }

    @Override
    protected Message processRequest(Message msg) {
        if (msg instanceof RangeReq) {
            return processRangeRequest(msg);
        }
        if (msg instanceof BeaconReq) {
            return processBeaconReq(msg);
        }
        if (msg instanceof ClearSyncReq) {
            return processClearSyncReq(msg);
        }
        if (msg instanceof SyncInfoReq) {
            return processSyncInfoReq(msg);
        }
        return null;
    }

    /**
     * A positive node clears that peer's entry, 0 clears every entry, and a negative address is
     * refused.
     */
    private Message processClearSyncReq(Message req) {
        ClearSyncReq msg = (ClearSyncReq) req;
        int node = msg.getNode();
        Message rsp = new Message(msg, Performative.AGREE);
        if (node > 0) {
            rangeMap.remove(node);
        } else if (node == 0) {
            rangeMap.clear();
        } else {
            rsp = new RefuseRsp(msg, "Invalid peer node address");
        }
        return rsp;
    }

    @Override
    protected void processMessage(Message msg) {
        if (msg instanceof RxFrameNtf)
            handleNotification((RxFrameNtf) msg);
    }

    /**
     * Only the presence of the key is checked, so an expired entry is still returned together with
     * its validTill for the caller to judge.
     */
    private Message processSyncInfoReq(Message msg) {
        SyncInfoReq req = (SyncInfoReq) msg;
        if (rangeMap.containsKey(req.getTo())) {
            RangeInfo rinfo = rangeMap.get(req.getTo());
            SyncInfoRsp rsp = new SyncInfoRsp(req);
            rsp.setTo(req.getTo());
            rsp.setOffset(rinfo.nodeTimeOfs);
            rsp.setValidTill(rinfo.validTill);
            return rsp;
        }
        return new RefuseRsp(req, "Information unavailable");
    }

    private Message processBeaconReq(Message req) {
        BeaconReq msg = (BeaconReq) req;
        Message rsp = new Message(msg, Performative.AGREE);
        // Broadcast (destination 0) timestamped frame with no data; receivers handle it in their
        // default branch and range from it only if they hold sync with this node.
        transmit(phy, 0, channel, 1, null);
        return rsp;
    }

    /**
     * The waker removes this exact message object after CLEANUP_TIMEOUT, even if
     * findPendingRangeReq has already taken it out.
     */
    private void addPendingRangeReq(final RangeReq msg) {
        synchronized (pending) {
            pending.add(msg);
        }
        add(new WakerBehavior(CLEANUP_TIMEOUT) {
            public void onWake() {
                synchronized (pending) {
                    pending.remove(msg);
                }
            }
        });
    }

    private Message processRangeRequest(Message req) {
        final RangeReq msg = (RangeReq) req;
        Message rsp = new Message(msg, Performative.AGREE);
        if (msg.getTo() <= 0) {
            log.warning("Range request failed; destination field missing");
            return new RefuseRsp(msg, "Bad destination node");
        }
        boolean isTwoWayRanging = true;
        // One-way ranging is chosen only for an unexpired entry; an expired entry leads to a fresh
        // two-way sync.
        if (rangeMap.containsKey(msg.getTo()) && rangeMap.get(msg.getTo()).validTill > currentTimeMillis()) {
            isTwoWayRanging = false;
            // Forcing reqBeacon means the peer answers with a timestamped frame, so it can range
            // back to this node as well.
            msg.setReqBeacon(true);
        }
        if (isTwoWayRanging) {
            doSync(msg);
            addPendingRangeReq(msg);
        } else {
            // One-way ranging based on saved sync information
            int dst = 0;
            if (msg.getTo() > 0)
                dst = msg.getTo();
            byte[] buf = null;
            if (msg.isReqBeacon()) {
                buf = new byte[1];
                buf[0] = BEACON_REQ;
            }
            // The timestamped flag comes from isTxBeacon, so with it false the peer gets no tx
            // time and cannot compute a one-way range from this frame.
            transmit(phy, dst, channel, msg.isTxBeacon() ? 1 : 0, buf);
            addPendingRangeReq(msg);
        }
        return rsp;
    }

    private void handleNotification(final RxFrameNtf msg) {
        // Only frames reported by the PHY agent are used; the node address is needed to tell our
        // own frames from overheard ones.
        if (msg.getSender().equals(phy)) {
            AgentID nodeinfo = agentForService(Services.NODE_INFO);
            if (nodeinfo == null) {
                log.warning("Agent for NODE_INFO not found, ignoring RxFrameNtf");
                return;
            }
            final Integer myAddr = addr.getAddress();
            if (myAddr == null) {
                log.warning("Could not get node address, ignoring RxFrameNtf");
                return;
            }

            if (msg.getProtocol() == PROTOCOL) {
                // Frames for another node using the ranging protocol are snooped for SYNC_NTF
                // offsets and still used for one-way ranging to their sender.
                if (msg.getTo() == myAddr || msg.getTo() == 0) { // Addressed to me or a broadcast
                    handleRxPacket(msg, myAddr);
                } else {
                    handleSnoopRxPacket(msg);
                    extractRangeInfo(msg, myAddr);
                }
            } else {
                // Timestamped frames of other protocols still give a one-way range when the sender
                // is in rangeMap.
                if (msg.getTxTime() != null) {
                    extractRangeInfo(msg, myAddr);
                }
            }
        }
    }

    /**
     * Runs in its own behavior because it blocks: first it sends SYNC_REQ, then it waits up to
     * 5000 ms for the PHY's TxFrameNtf to learn the exact local tx time t1.
     */
    private void doSync(final RangeReq msg) {
        add(new OneShotBehavior() {
            public void action() {
                int dst = msg.getTo();
                byte[] pdu = new byte[1];
                pdu[0] = SYNC_REQ;
                if (!transmitSync(phy, dst, channel, 0, pdu)) {
                    log.warning("Transmission (sync #1) failed!");
                    return;
                }

                // wait for the transmit notification
                MessageFilter mfilter = new MessageFilter() {
                    @Override
                    public boolean matches(Message msg) {
                        if (msg instanceof TxFrameNtf) {
                            TxFrameNtf ntf = (TxFrameNtf) msg;
                            // txReqMessageID is read when the filter runs, which is after
                            // transmitSync has set it for this SYNC_REQ.
                            if (ntf.getInReplyTo().equals(txReqMessageID))
                                return true;
                        }
                        return false;
                    }
                };
                // The ID is cleared whether or not the notification arrives; on timeout t1 keeps
                // its previous value.
                TxFrameNtf acnf = (TxFrameNtf) Ranging.this.receive(mfilter, 5000);
                txReqMessageID = null;
                if (acnf == null) {
                    log.warning("Transmission (sync #2) failed!");
                    return;
                }
                t1 = acnf.getTxTime();
            }
        });
    }

    private void transmit(final AgentID aid, final int dst, final int type, final int tstamp, final byte[] data) {
        add(new OneShotBehavior() {
            public void action() {
                if (!transmitSync(aid, dst, type, tstamp, data))
                    log.warning("Transmission failed!");
            }
        });
    }

    /**
     * A zero type leaves the PHY default channel, and a zero tstamp leaves the frame
     * untimestamped; the request always goes to the phy field.
     */
    private boolean transmitSync(AgentID aid, int dst, int type, int tstamp, byte[] data) {
        TxFrameReq req = new TxFrameReq();
        req.setRecipient(phy);
        req.setTo(dst);
        req.setProtocol(PROTOCOL);
        if (type != 0)
            req.setType(type);
        if (tstamp != 0)
            req.setTimestamped(true);
        if (data != null)
            req.setData(data);
        Message rsp = request(req, timeout);
        if (rsp == null || rsp.getPerformative() != Performative.AGREE)
            return false;

        // The ID is saved only on AGREE, so a refused or timed-out request leaves the previous ID
        // in place.
        txReqMessageID = req.getMessageID();
        return true;
    }

    private void handleRxPacket(RxFrameNtf msg, int myAddr) {
        byte[] buf = msg.getData();
        InputPDU pdu = null;
        OutputPDU opdu = null;
        try {
            // Empty or null data keeps type at -1, and pdu stays null, so only the default branch
            // can run without reading the PDU.
            int type = -1;
            if (buf != null && buf.length > 0) {
                pdu = new InputPDU(buf);
                type = pdu.read8u();
            }
            int peer = msg.getFrom();
            long time = msg.getRxTime();
            switch (type) {
            case SYNC_REQ:
                log.info("Sync request from node " + peer);
                if (peer <= 0)
                    return;
                // Seven bytes: one type byte and a 48-bit receive time of the SYNC_REQ in this
                // node's clock (t2 for the requester).
                opdu = new OutputPDU(7);
                opdu.write8(SYNC_RSP);
                opdu.write48(time);
                // Sent timestamped on the request's channel so the requester gets t3 as this
                // reply's tx time.
                transmit(phy, peer, msg.getType(), 1, opdu.toByteArray());
                break;
            case SYNC_RSP:
                log.info("Sync response from node " + peer);
                long t2 = pdu.read48u(); // asked node rx time
                long t3 = msg.getTxTime(); // asked node tx time
                long t4 = time;

                log.fine("t1=" + t1);
                log.fine("t2=" + t2);
                log.fine("t3=" + t3);
                log.fine("t4=" + t4);

                // Propagation p and offset dt give t2-t1 = p+dt and t4-t3 = p-dt in microseconds;
                // for example 1500 and 500 give p = 1000 us, so at 1500 m/s the range is
                // 1500/2e6*2000 = 1.5 m and dt = (1500-500)/2 = 500 us.
                float range = (getPropagationSpeed() / 2000000f) * ((t2 - t1) + (t4 - t3)); // in meters
                long dt = ((t2 - t1) - (t4 - t3)) / 2;
                log.info("range = " + range + " m");
                log.info("dt = " + dt + " us");

                if (peer <= 0)
                    return;
                if (range < minRange || range > maxRange) {
                    log.info("range out of limit, sync results should be ignored");
                    sendBadRangeNtf(peer, msg.getTo(), range);
                } else {
                    if (rangeMap.containsKey(peer))
                        rangeMap.remove(peer);
                    // Any earlier entry is replaced, and its bad count is reset to 0.
                    rangeMap.put(peer, new RangeInfo(dt, 0, currentTimeMillis() + lifetime * 1000));
                    sendSyncRangeNtf(peer, msg.getTo(), range, dt, true);
                    // The peer's view of the offset is the negated dt; the range is sent in tenths
                    // of a metre as unsigned 16 bits, which is why setMaxRange caps at 6553.5.
                    if (lifetime > 0) {
                        // send sync information back to the peer
                        opdu = new OutputPDU(9);
                        opdu.write8(SYNC_NTF);
                        opdu.write48(-dt);
                        // Non-positive ranges are written as 0 to keep the unsigned field valid.
                        if (range > 0)
                            opdu.write16(Math.round(10 * range));
                        else
                            opdu.write16(0);
                        byte[] pduBytes = opdu.toByteArray();
                        transmit(phy, peer, msg.getType(), 0, pduBytes);
                    }
                }
                break;
            case SYNC_NTF:
                log.info("Sync notification from node " + peer);
                // Signed 48-bit offset already negated by the sender, so it is this node's offset
                // as the peer's clock minus the local clock.
                dt = pdu.read48();
                if (pdu.available() > 0) {
                    range = pdu.read16u() / 10.0f;
                    log.info("dt = " + dt + " us, range = " + range + " m");
                    if (peer <= 0)
                        return;
                    sendSyncRangeNtf(peer, msg.getTo(), range, dt, true);
                } else {
                    log.info("dt = " + dt + " us");
                    if (peer <= 0)
                        return;
                    sendSyncNtf(peer, dt, true);
                }
                // The entry uses the current lifetime, so a lifetime of 0 here also stores an
                // entry that is already expired.
                if (rangeMap.containsKey(peer))
                    rangeMap.remove(peer);
                rangeMap.put(peer, new RangeInfo(dt, 0, currentTimeMillis() + lifetime * 1000));
                break;
            case BEACON_REQ:
                log.info("Beacon request from node " + peer);
                if (peer <= 0)
                    return;
                // Replies with a timestamped empty frame, then uses the request's own tx time to
                // range to the requester.
                transmit(phy, peer, msg.getType(), 1, null);
                extractRangeInfo(msg, myAddr);
                break;
            default:
                log.info("Timestampped packet received from node " + peer);
                // Untyped or unknown frames are used for ranging only from peers that already have
                // sync state.
                if (rangeMap.containsKey(peer)) {
                    if (peer <= 0)
                        return;
                    extractRangeInfo(msg, myAddr);
                }
                break;
            }
        } finally {
            Utils.closeQuietly(pdu);
            Utils.closeQuietly(opdu);
        }
    }

    /**
     * Blocking query to the PHY; falls back to 1500 m/s when no response arrives, and the value is
     * truncated to an int.
     */
    private float getPropagationSpeed() {
        ParameterReq speedReq = new ParameterReq(phy);
        speedReq.get(PhysicalParam.propagationSpeed);
        ParameterRsp response = (ParameterRsp) request(speedReq, timeout);
        int speed = 1500;
        if (response == null)
            log.warning("Propagation speed request failed");
        else
            speed = ((Number) response.get(PhysicalParam.propagationSpeed)).intValue();
        return speed;
    }

    private void extractRangeInfo(RxFrameNtf msg, int myAddr) {
        Long time = msg.getTxTime();
        if (time == null)
            return;

        Long tstamp = msg.getRxTime();
        if (tstamp == null)
            return; // no RxTime?!?

        int src = msg.getFrom();
        if (!rangeMap.containsKey(src))
            return; // no sync with that node

        // Apply the peer's clock offset to the rx time
        long t2 = tstamp + rangeMap.get(src).nodeTimeOfs;
        long t1 = 0;
        if (!msg.is16BitTS())
            t1 = time;
        else {
            t1 = time;
            // A 16-bit timestamp wraps every 2^22 us, so t1 is shifted by the multiple of the
            // period that brings it nearest t2; for example t2 = 5,000,000 and t1 = 805,000 give n
            // = 1, t1 = 4,999,304, and a 696 us flight.
            long p = 0x400000; // 2^22
            long n = Math.round((t2 - t1) / (double) p);
            t1 += n * p;
        }
        // One-way flight time in microseconds times speed; the 696 us example at 1500 m/s gives
        // about 1.04 m.
        float range = getPropagationSpeed() * (t2 - t1) / 1000000f;

        log.info("range to node " + src + " = " + range + " m");
        if (range < minRange || range > maxRange) {
            log.info("range out of limit, ignored");
            // Only out-of-range results count; an in-range result does not reset badCount.
            rangeMap.get(src).badCount += 1;
            if (rangeMap.get(src).badCount > badRangethr) {
                rangeMap.remove(src);
            }
            sendBadRangeNtf(src, myAddr, range);
        } else {
            sendRangeNtf(src, myAddr, range, rangeMap.get(src).isValid());
        }
    }

    private void handleSnoopRxPacket(RxFrameNtf msg) {
        byte[] buf = msg.getData();
        if (buf == null || buf.length == 0)
            return;

        InputPDU pdu = null;
        try {
            pdu = new InputPDU(buf);
            int type = pdu.read8u();
            switch (type) {
            case SYNC_NTF:
                int from = msg.getFrom();
                int to = msg.getTo();
                log.info("Sync notification from node " + from + " to " + to);
                long dt = pdu.read48();
                float range = pdu.read16u() / 10.0f;
                log.info("dt = " + dt + " us, range = " + range + " m");
                if (from <= 0 || to <= 0)
                    return;
                // The overheard dt is from-clock minus to-clock, so a known offset for one end
                // gives the other: from's offset = dt + to's offset, and to's offset = from's
                // offset - dt.
                if (!rangeMap.containsKey(from) && rangeMap.containsKey(to)) {
                    dt += rangeMap.get(to).nodeTimeOfs;
                    rangeMap.put(from, new RangeInfo(dt, 0, currentTimeMillis() + lifetime * 1000));
                    sendSyncNtf(from, dt, true);
                } else if (rangeMap.containsKey(from) && !rangeMap.containsKey(to)) {
                    dt = rangeMap.get(from).nodeTimeOfs - dt;
                    rangeMap.put(to, new RangeInfo(dt, 0, currentTimeMillis() + lifetime * 1000));
                    sendSyncNtf(to, dt, true);
                }
                // The range between the two overheard nodes is reported whether or not either
                // offset was learned, and it may be consumed by a pending request whose
                // destination is the snooped recipient.
                sendRangeNtf(to, from, range, true);
                break;
            }
        } finally {
            Utils.closeQuietly(pdu);
        }
    }

    /**
     * Removes and returns the first pending request aimed at this node, so each request gets at
     * most one reply and duplicate requests are answered in order.
     */
    private RangeReq findPendingRangeReq(int from) {
        synchronized (pending) {
            for (Iterator<RangeReq> it = pending.iterator(); it.hasNext();) {
                RangeReq req = it.next();
                if (req.getTo() == from) {
                    it.remove();
                    return req;
                }
            }
        }
        return null;
    }

    private void sendSyncNtf(int peer, long ofs, boolean isValid) {
        RangeNtf ntf = new RangeNtf();
        ntf.setRecipient(notify);
        ntf.setFrom(peer);
        ntf.setTo(0);
        ntf.setOffset(ofs);
        ntf.setValid(isValid);
        log.fine(ntf.toString());
        send(ntf);
    }

    private void sendRangeNtf(int from, int to, float range, boolean isValid) {
        RangeNtf ntf = new RangeNtf();
        RangeReq req = findPendingRangeReq(from);
        if (req == null)
            ntf.setRecipient(notify);
        else {
            ntf.setRecipient(req.getSender());
            ntf.setInReplyTo(req.getMessageID());
        }
        ntf.setFrom(from);
        ntf.setTo(to);
        // Rounded to two decimals: 1.044 becomes 104.4, which rounds to 104 and gives 1.04.
        ntf.setRange((float) (Math.round(range * 100) / 100.0));
        ntf.setValid(isValid);
        log.fine(ntf.toString());
        send(ntf);
    }

    private void sendBadRangeNtf(int from, int to, float range) {
        BadRangeNtf ntf = new BadRangeNtf();
        RangeReq req = findPendingRangeReq(from);
        if (req == null)
            ntf.setRecipient(notify);
        else {
            ntf.setRecipient(req.getSender());
            ntf.setInReplyTo(req.getMessageID());
        }
        ntf.setFrom(from);
        ntf.setTo(to);
        ntf.setRange((float) (Math.round(range * 100) / 100.0));
        log.fine(ntf.toString());
        send(ntf);
    }

    private void sendSyncRangeNtf(int from, int to, float range, long dt, boolean isValid) {
        RangeNtf ntf = new RangeNtf();
        RangeReq req = findPendingRangeReq(from);
        if (req == null)
            ntf.setRecipient(notify);
        else {
            ntf.setRecipient(req.getSender());
            ntf.setInReplyTo(req.getMessageID());
        }
        ntf.setFrom(from);
        ntf.setTo(to);
        ntf.setRange((float) (Math.round(range * 100) / 100.0));
        ntf.setOffset(dt);
        ntf.setValid(isValid);
        log.fine(ntf.toString());
        send(ntf);
    }

    /**
     * @return the minRange
     */
    public float getMinRange() {
        return minRange;
    }

    /**
     * @param minRange
     *            the minRange to set
     */
    public float setMinRange(float minRange) {
        this.minRange = minRange;
        return this.minRange;
    }

    /**
     * @return the maxRange
     */
    public float getMaxRange() {
        return maxRange;
    }

    /**
     * @param maxRange
     *            the maxRange to set
     */
    public float setMaxRange(float maxRange) {
        // Clamps to 0 through 6553.5, the largest value the tenths-of-a-metre 16-bit field in
        // SYNC_NTF can carry.
        if (maxRange < 0)
            maxRange = 0;
        else if (maxRange > 6553.5f)
            maxRange = 6553.5f;
        this.maxRange = maxRange;
        return this.maxRange;
    }

    /**
     * @return the lifetime
     */
    public int getLifetime() {
        return lifetime;
    }

    /**
     * @param lifetime
     *            the lifetime to set
     */
    public int setLifetime(int lifetime) {
        this.lifetime = lifetime;
        return this.lifetime;
    }

    public int getMaxBadRangeCnt() {
        return badRangethr;
    }

    public void setMaxBadRangeCnt(int count) {
        badRangethr = count;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int ch) {
        channel = ch;
    }
}
