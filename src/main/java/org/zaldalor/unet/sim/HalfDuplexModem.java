/*
 * Simulates a half-duplex acoustic modem as an agent that turns frame, datagram and
 * baseband-signal requests into TX messages, sends them with platformSend and registers them with
 * the channel model. A TX arriving in processMessage from another node becomes an RX: range and
 * propagation delay are computed, and wakers later call startRx and endRx. The shared fields
 * ongoingTx, ongoingRx and txQueue hold the modem's single activity. A transmission starts at once
 * only when neither field is set; otherwise it waits in FIFO order until endTx, endRx or the end
 * of a recording polls the queue. Wakers are scheduled on the agent clock in milliseconds, while
 * all reported times are phy time in microseconds, shifted by the per-node offset tofs.
 */
package org.zaldalor.unet.sim;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.AgentLocalRandom;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.WakerBehavior;
import org.zaldalor.unet.ClearReq;
import org.zaldalor.unet.DatagramParam;
import org.zaldalor.unet.DatagramReq;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.UnetAgent;
import org.zaldalor.unet.Utils;
import org.zaldalor.unet.bb.BasebandCapability;
import org.zaldalor.unet.bb.BasebandParam;
import org.zaldalor.unet.bb.RecordBasebandSignalReq;
import org.zaldalor.unet.bb.RxBasebandSignalNtf;
import org.zaldalor.unet.bb.TxBasebandSignalReq;
import org.zaldalor.unet.nodeinfo.NodeInfo;
import org.zaldalor.unet.phy.BadFrameNtf;
import org.zaldalor.unet.phy.CollisionNtf;
import org.zaldalor.unet.phy.PhysicalCapability;
import org.zaldalor.unet.phy.PhysicalChannelParam;
import org.zaldalor.unet.phy.PhysicalParam;
import org.zaldalor.unet.phy.RxFrameNtf;
import org.zaldalor.unet.phy.TxFrameNtf;
import org.zaldalor.unet.phy.TxFrameReq;
import org.zaldalor.unet.sim.channels.ProtocolChannelModel;

/**
 * Every per-type array below is indexed by frame type 0 or 1, matching the two channel indices
 * exposed by getParameterList(int).
 */
public class HalfDuplexModem extends UnetAgent {

  // channel access parameters
  public int[] dataRate = new int[] {  512,  2048 };        // bps
  /**
   * Payload capacity per type, also reported as the MTU; the airtime always covers the full length
   * plus headerLength, whatever the actual data size.
   */
  public int[] frameLength = new int[] { 16,   128 };       // bytes
  /**
   * Upper bound for setFrameLength; setMaxFrameLength will not lower it below the current
   * frameLength.
   */
  public int[] maxFrameLength = new int[] { 128,   512 };   // bytes
  /**
   * setPowerLevel clamps values into minPowerLevel..maxPowerLevel; source level is this plus
   * refPowerLevel, e.g. -10 + 185 = 175.
   */
  public int[] powerLevel = new int[] { -10, -10 };         // dB re refPowerLevel

  // miscellaneous parameters
  public float preambleDuration = 0.025f;                   // seconds
  /**
   * Counted in frame bits and airtime, but not in the payload capacity checked by
   * handleTxFrameReq.
   */
  public int headerLength = 5;                              // bytes
  /**
   * Taken from a type's capacity when a request is timestamped, so a timestamped frame carries at
   * most frameLength minus 2 bytes of data.
   */
  public int timestampLength = 2;                           // bytes
  /**
   * Converted to whole milliseconds by truncation in createTX; a request with an explicit tx time
   * must be at least this far ahead.
   */
  public float txDelay = 0.05f;                             // seconds
  /**
   * Replaces txDelay for timestamped frames, giving the longer minimum lead time of 1500 ms.
   */
  public float timestampedTxDelay = 1.5f;                   // seconds
  public int maxPowerLevel = 0;                             // dB re refPowerLevel
  public int minPowerLevel = -48;                           // dB re refPowerLevel
  public int refPowerLevel = 185;                           // dB re 1uPa
  public int carrierFrequency = 25000;                      // Hz
  /**
   * Complex baseband rate; signal arrays hold two floats per sample, so n samples last
   * n/basebandRate seconds.
   */
  public int basebandRate = 4096;                           // Hz
  /**
   * Limit in samples for both sent signals and recordings; outgoing signals are zero-padded to
   * this length.
   */
  public int maxSignalLength = 8192;                        // samples

  // channel model
  public ChannelModel channel = new ProtocolChannelModel();

  // optional frame tracer
  public Tracer tracer = null;

  // abstraction for tx frames
  private class TX extends Message implements Transmission {
    private static final long serialVersionUID = 1L;
    /**
     * RX copies this id, so a second arrival of the same transmission finds the earlier entry in
     * rxPending.
     */
    UUID uuid = UUID.randomUUID();
    int from;
    int to;
    int type;
    double[] txLocation;
    int bits;
    /**
     * Both durations are in milliseconds; duration already includes the preamble.
     */
    int preambleDuration;
    int duration;
    int dataRate;
    int sourceLevel;
    /**
     * Agent-clock milliseconds; txTime is set only in startTx and includes txDelay.
     */
    long enqueueTime;
    long txTime;
    long txSchemeHash;
    int protocol;
    Object data;
    boolean signal = false;
    boolean timestamped = false;
    long timestamp;
    /**
     * The originating request, used to address TxFrameNtf and recording notifications; RX(TX,int)
     * does not copy it.
     */
    Message req;
    /**
     * Sender phy time in microseconds, together with the sender's clock offset so a receiver can
     * map it onto its own clock.
     */
    long txPhyTime;
    long txClockOfs;
    /**
     * Milliseconds from startTx until the signal actually goes on air.
     */
    int txDelay;

    @Override
    public String getID() { return uuid.toString(); }
    @Override
    public int getTo() { return to; }
    @Override
    public int getFrom() { return from; }
    @Override
    public int getProtocol() { return protocol; }
    @Override
    public int getType() { return type; }
    @Override
    public double[] getTxLocation() { return txLocation; }
    @Override
    public int getBitCount() { return bits; }
    @Override
    public int getPreambleDuration() { return preambleDuration; }
    @Override
    public int getDuration() { return duration; }
    @Override
    public int getDataRate() { return dataRate; }
    @Override
    public int getSourceLevel() { return sourceLevel; }
    @Override
    public long getEnqueueTime() { return enqueueTime; }
    @Override
    public long getTxTime() { return txTime; }
    @Override
    public long getTxSchemeHash() { return txSchemeHash; }
    @Override
    public String toString() {
      return "Frame "+uuid+" from: "+from+" to: "+to;
    }
  }

  // abstraction for incoming rx frame
  private class RX extends TX implements Reception {
    private static final long serialVersionUID = 1L;
    double[] rxLocation;
    /**
     * Euclidean distance between the two locations, in their units, computed in processMessage.
     */
    double range;
    long rxTime;
    int address;
    long rxSchemeHash;
    /**
     * Stays -1 until processMessage or a recording sets it.
     */
    long rxPhyTime = -1;
    /**
     * Set when the same transmission reaches this node again while still pending, which clear()
     * causes by resending a cancelled TX.
     */
    boolean bad = false;

    /**
     * Used for recordings, where no transmission exists and only the reception fields are filled
     * in.
     */
    private RX() {
    }

    /**
     * Copies the sender's fields; rxLocation, range, rxTime, rxPhyTime and rxSchemeHash are filled
     * in afterwards by processMessage.
     */
    private RX(TX tx, int addr) {
      from = tx.from;
      to = tx.to;
      protocol = tx.protocol;
      type = tx.type;
      data = tx.data;
      signal = tx.signal;
      txLocation = tx.txLocation;
      bits = tx.bits;
      preambleDuration = tx.preambleDuration;
      duration = tx.duration;
      dataRate = tx.dataRate;
      uuid = tx.uuid;
      txDelay = tx.txDelay;
      sourceLevel = tx.sourceLevel;
      timestamped = tx.timestamped;
      timestamp = tx.timestamp;
      enqueueTime = tx.enqueueTime;
      txTime = tx.txTime;
      txPhyTime = tx.txPhyTime;
      txClockOfs = tx.txClockOfs;
      txSchemeHash = tx.txSchemeHash;
      address = addr;
    }

    @Override
    public double[] getRxLocation() { return rxLocation; }
    @Override
    public double getRange() { return range; }
    @Override
    public long getRxTime() { return rxTime; }
    @Override
    public int getAddress() { return address; }
    @Override
    public long getRxSchemeHash() { return rxSchemeHash; }
    @Override
    public String toString() { return super.toString()+" range: "+range; }
  }

  // local variables
  private AgentID ntf;
  private AgentID phySnoop;
  /**
   * Transmissions waiting for the modem to become free, started one at a time in arrival order.
   */
  private Queue<TX> txQueue = new ArrayDeque<>();
  /**
   * Arrivals between scheduling and endRx, keyed by transmission id, so a duplicate TX can mark
   * the reception bad.
   */
  private Map<UUID,RX> rxPending = new HashMap<>();
  private RX ongoingRx = null;
  private TX ongoingTx = null;
  /**
   * Agent time in ms at setup; phy time counts from here.
   */
  private long t0;
  /**
   * Per-node clock offset in microseconds added to every phy time.
   */
  private long tofs;
  private NodeInfo node = null;
  /**
   * Stays -1 until updateInfo reads it from node info.
   */
  private int address = -1;
  private double[] location = null;
  private boolean rxEnable = true;
  private double[] loggedLocation = null;
  /**
   * One hash per frame type, derived from that type's frame length and data rate.
   */
  private long[] schemeHash = new long[2];

  public HalfDuplexModem() {
    AgentLocalRandom r = AgentLocalRandom.current();
    // Random offset in [0, 3600) seconds, stored in microseconds, so different nodes report
    // unrelated phy clocks.
    tofs = Math.round(r.nextDouble(0, 3600)*1e6);  // arbitrary clock offset up to 1 hr
  }

  ////// agent methods

  @Override
  protected void setup() {
    // update scheme hash
    updateSchemeHash();

    // update channel with timestamp provider
    channel.setTimestampProvider(getPlatform());
    ntf = topic();
    t0 = currentTimeMillis();
    // Frames overheard for other addresses are published here instead of on ntf.
    phySnoop = topic(getAgentID(), "snoop");

    // capability declaration
    addCapability(PhysicalCapability.TIMESTAMPED_TX);
    addCapability(PhysicalCapability.TIMED_TX);
    addCapability(BasebandCapability.TIMED_BBTX);
    addCapability(BasebandCapability.TIMED_BBREC);

    // service registration
    register(Services.PHYSICAL);
    register(Services.DATAGRAM);
    register(Services.BASEBAND);
  }

  @Override
  protected void startup() {
    AgentID aid = agentForService(Services.NODE_INFO);
    // Without a node-info agent, node stays null and every transmit or record request later fails.
    if (aid != null) node = (NodeInfo)getContainer().getAgent(aid);
  }

  @Override
  protected Message processRequest(Message msg) {
    if (msg instanceof TxFrameReq) {
      log.finer("TX request");
      // Each request refreshes address and location first; a missing node or location gives
      // FAILURE before any checks.
      if (!updateInfo() || location == null) return new Message(msg, Performative.FAILURE);
      TxFrameReq req = (TxFrameReq)msg;
      return handleTxFrameReq(msg, req);
    } else if (msg instanceof DatagramReq) {
      log.finer("TX request with datagram");
      if (!updateInfo() || location == null) return new Message(msg, Performative.FAILURE);
      // The datagram is wrapped as a frame request, but the reply is built from the original
      // message.
      TxFrameReq req = new TxFrameReq((DatagramReq)msg);
      return handleTxFrameReq(msg, req);
    } else if (msg instanceof ClearReq) {
      log.fine("Clearing PHY");
      clear();
      return new Message(msg, Performative.AGREE);
    } else if (msg instanceof TxBasebandSignalReq) {
      log.finer("TX baseband request");
      if (!updateInfo() || location == null) return new Message(msg, Performative.FAILURE);
      return handleTxSignalReq((TxBasebandSignalReq) msg);
    } else if (msg instanceof RecordBasebandSignalReq) {
      log.finer("REC baseband request");
      if (!updateInfo() || location == null) return new Message(msg, Performative.FAILURE);
      return handleRecSignalReq((RecordBasebandSignalReq) msg);
    }
    return null;
  }

  @Override
  protected void processMessage(Message msg) {
    if (msg instanceof TX) {
      // TX messages from the platform are this node's view of other nodes' transmissions.
      if (!updateInfo() || location == null) return;
      TX tx = (TX)msg;
      RX old = rxPending.get(tx.uuid);
      // A repeated id while the first copy is still pending flags that reception bad instead of
      // scheduling a second one.
      if (old != null) {
        old.bad = true;
        return;
      }
      if (tx.from == address) return;
      RX rx = new RX(tx, address);
      rx.rxLocation = location;
      rx.range = 0;
      // Sums squared differences over the dimensions both locations share; e.g. tx at (0,0,0) and
      // rx at (300,400,0) give 500.
      for (int i = 0; i < rx.txLocation.length && i < location.length; i++)
        rx.range += (rx.txLocation[i] - location[i])*(rx.txLocation[i] - location[i]);
      rx.range = Math.sqrt(rx.range);
      double soundSpeed = channel.getSoundSpeed();
      // With 1500 m/s, 500 m gives dtus 333333 and dtms 333; a non-positive sound speed means zero
      // delay.
      long dtus = soundSpeed > 0 ? Math.round(rx.range/soundSpeed*1e6) : 0;
      long dtms = Math.round(dtus/1000.0);
      log.finer("Channel notification > "+rx.toString()+", dt = "+dtus+" us");
      rx.rxTime = rx.txTime + dtms;
      // Converts sender phy time to this node's clock: txPhyTime 5000000, dtus 333333, txClockOfs
      // 2000000 and tofs 7000000 give 10333333.
      rx.rxPhyTime = rx.txPhyTime + dtus - rx.txClockOfs + tofs;
      // Signals carry hash 0 on both sides and always match; frames match only if this node uses
      // the same length and rate for the type.
      rx.rxSchemeHash = rx.signal ? 0 : getSchemeHash(rx.type);
      if (rx.signal && rx.protocol == 0) return;    // don't deliver signals sent without a preamble
      if (channel.canNeglect(rx)) return;           // channel model may choose to ignore this arrival
      // Stored before the wakers run, so a duplicate TX arriving meanwhile is caught above.
      rxPending.put(rx.uuid, rx);
      // The TX message leaves the sender at startTx, before its txDelay, so arrival is that delay
      // plus propagation time.
      add(new WakerBehavior(dtms+rx.txDelay) {
        @Override
        public void onWake() {
          startRx(rx);
        }
      });
      add(new WakerBehavior(dtms+rx.txDelay+rx.duration) {
        @Override
        public void onWake() {
          endRx(rx);
          // Removal happens after endRx, so duplicates are detected for the whole reception.
          rxPending.remove(rx.uuid);
        }
      });
    }
  }

  ////// implementation of Physical interface

  @Override
  protected List<Parameter> getParameterList() {
    return allOf(DatagramParam.class, PhysicalParam.class, HalfDuplexModemParam.class, BasebandParam.class);
  }

  @Override
  protected List<Parameter> getParameterList(int index) {
    // Channel parameters exist only for frame types 0 and 1.
    if (index >= 0 && index <= 1) return allOf(DatagramParam.class, PhysicalChannelParam.class);
    return null;
  }

  ////// implementation of Datagram service interface (delegated from above)

  public int getMTU() { return getMTU(0); }
  /**
   * Returns 0 for an unknown type; the timestampLength taken by timestamped frames is not
   * subtracted here.
   */
  public int getMTU(int type) {
    if (type >= 0 && type < frameLength.length)
      return frameLength[type];
    return 0;
  }

  ////// implementation of PhysicalChannel interface

  public float getFrameDuration(int type) {
    if (type >= 0 && type < frameLength.length)
      return frameDuration(type) / 1000f;
    return 0;
  }

  public float getPropagationSpeed() {
    return channel.getSoundSpeed();
  }

  public float getTimestampedTxDelay() {
    return timestampedTxDelay;
  }

  public boolean getRxEnable() {
    return rxEnable;
  }

  /**
   * When false, startRx still registers arrivals with the channel but neither receives them nor
   * reports collisions.
   */
  public boolean setRxEnable(boolean value) {
    rxEnable = value;
    return rxEnable;
  }

  public int getErrorDetection(int type) {
    return 1;
  }

  public int getFec(int type) {
    return 0;
  }

  public List<String> getFecList(int type) {
    return null;
  }

  /**
   * Microsecond phy time including the clock offset.
   */
  public long getTime() {
    return currentPhyTime();
  }

  ////// implementation of PhysicalChannelParam

  public int getDataRate(int type) {
    return dataRate[type];
  }

  public int setDataRate(int type, int value) {
    // Negative values leave the rate unchanged, and the returned value shows what was kept.
    if (value >= 0)
      dataRate[type] = value;
    // Recomputed because receivers compare hashes; a different rate makes peers decode frames as
    // bad.
    updateSchemeHash();
    return dataRate[type];
  }

  public int getFrameLength(int type) {
    return frameLength[type];
  }

  public int setFrameLength(int type, int value) {
    // Values outside 0..maxFrameLength are ignored, and the current length is returned.
    if (value >= 0 && value <= maxFrameLength[type])
      frameLength[type] = value;
    updateSchemeHash();
    return frameLength[type];
  }

  public int getMaxFrameLength(int type) {
    return maxFrameLength[type];
  }

  public int setMaxFrameLength(int type, int value) {
    // Keeps maxFrameLength at or above the current frameLength.
    if (value >= frameLength[type])
      maxFrameLength[type] = value;
    return maxFrameLength[type];
  }

  public int getPowerLevel(int type) {
    return powerLevel[type];
  }

  public int setPowerLevel(int type, int value) {
    // Clamps, e.g. -60 becomes -48 and 5 becomes 0 with the default limits.
    if (value < minPowerLevel)
      powerLevel[type] = minPowerLevel;
    else if (value > maxPowerLevel)
      powerLevel[type] = maxPowerLevel;
    else
      powerLevel[type] = value;
    return powerLevel[type];
  }

  ////// implementation of PhysicalParam

  public float getClockOffset() {
    // Microseconds to seconds.
    return tofs/1e6f;
  }

  public float setClockOffset(float t) {
    // Returns the argument, not the rounded value actually stored.
    tofs = Math.round(t*1e6);
    return t;
  }

  public int getRefPowerLevel() {
    return refPowerLevel;
  }

  public int getMaxPowerLevel(int type) {
    return maxPowerLevel;
  }

  public int getMinPowerLevel(int type) {
    return minPowerLevel;
  }

  ////// implementation of HalfDuplexModemParam

  private boolean getTxOngoing() {
    // Since txTime includes txDelay, this is also true while a started transmission waits for its
    // delay.
    return (ongoingTx != null) && (ongoingTx.txTime + ongoingTx.duration > currentTimeMillis());
  }

  private boolean getRxOngoing() {
    // A recording sets rxTime in the future, so it counts as ongoing from its request.
    return (ongoingRx != null) && (ongoingRx.rxTime + ongoingRx.duration > currentTimeMillis());
  }

  public boolean getBusy() {
    return getTxOngoing() || getRxOngoing();
  }

  public int getCarrierFrequency() {
    return carrierFrequency;
  }

  public int getBasebandRate() {
    return basebandRate;
  }

  /**
   * Preamble IDs 0 and 1 are accepted; 0 means a signal without preamble.
   */
  public int getMaxPreambleID() {
    return 1;
  }

  public float getPreambleDuration() {
    return preambleDuration;
  }

  public int getMaxSignalLength() {
    return maxSignalLength;
  }

  ////// private stuff

  private boolean updateInfo() {
    // Returns false only when node info is missing; a missing location still returns true, so
    // callers check location separately.
    if (node == null) {
      log.warning("Node info unavailable");
      return false;
    }
    address = node.getAddress();
    location = node.getLocation();
    if (location == null) log.warning("Location unavailable");
    // The tracer hears about a location only when moved() sees a change.
    if (tracer != null && location != null && moved()) tracer.moved(address, location, null);
    return true;
  }

  private Message handleTxFrameReq(Message msg, TxFrameReq req) {
    // check that no reliability is requested
    if (Boolean.TRUE.equals(req.getReliability()))
      return new Message(msg, Performative.REFUSE);

    // check that type is valid
    byte[] data = req.getData();
    int len = 0;
    if (data != null) len += data.length;
    // E.g. 14 data bytes timestamped need 16 and fit type 0, while 15 bytes need 17 and are
    // refused.
    if (req.isTimestamped()) len += timestampLength;
    int type = req.getType();
    int proto = req.getProtocol();
    // The protocol number must fit 0..15.
    if (type < 0 || type >= frameLength.length || frameLength[type] < len || proto < 0 || proto > 15)
      return new Message(msg, Performative.REFUSE);

    // create TX model
    TX tx = createTX(req);
    // createTX returns null when a requested tx time is too close, reported as FAILURE.
    if (tx == null) return new Message(msg, Performative.FAILURE);

    // enqueue transmission
    if (tracer != null) tracer.enqueued(tx, null);
    // Starts only if nothing is transmitting or receiving; otherwise the frame waits for the next
    // endTx or endRx.
    if (ongoingTx == null && ongoingRx == null)
      startTx(tx);
    else
      txQueue.add(tx);
    log.fine(req.toString()+" Data:\n"+Utils.bytesToHexDump(data));
    return new Message(msg, Performative.AGREE);
  }

  private Message handleTxSignalReq(TxBasebandSignalReq req) {
    Message rv = new Message(req, Performative.REFUSE);
    int p = req.getPreambleID();
    // Preamble IDs beyond getMaxPreambleID are refused.
    if (p < 0 || p > getMaxPreambleID()) return rv;
    int siglen = req.getSignalLength();
    // An empty signal is only valid when a preamble is sent.
    if (siglen == 0 && p == 0) return rv;
    if (siglen > maxSignalLength) return rv;
    int fc = req.getCarrierFrequency();
    // Zero or negative carrier or sampling rate means the modem's own value; any other value must
    // match exactly.
    if (fc > 0 && fc != carrierFrequency) return rv;
    int fs = req.getSamplingRate();
    if (fs > 0 && fs != basebandRate) return rv;

    // create TX model
    TX tx = createTX(req);
    if (tx == null) {
      rv.setPerformative(Performative.FAILURE);
      return rv;
    }

    // enqueue transmission
    if (tracer != null) tracer.enqueued(tx, null);
    if (ongoingTx == null && ongoingRx == null)
      startTx(tx);
    else
      txQueue.add(tx);
    log.fine(req.toString() +" (signal)");
    rv.setPerformative(Performative.AGREE);
    return rv;
  }

  private Message handleRecSignalReq(RecordBasebandSignalReq req) {
    Integer len = req.getRecLength();
    // No length requested means a maximum-length recording.
    if (len == null) len = maxSignalLength;
    // Refused while transmitting or receiving, since the modem is half duplex.
    if (getBusy() || len > maxSignalLength)
      return new Message(req, Performative.REFUSE);
    long dt = 0;

    long t = currentPhyTime();
    Long t1 = req.getRecTime();
    // Requested time is phy microseconds; e.g. 2500000 with now at 1000000 gives a delay of 1500
    // ms, and a past time is refused.
    if (t1 != null) dt = (t1 - t)/1000;
    if (dt < 0) return new Message(req, Performative.REFUSE);

    log.finer("REC start > "+req.toString());
    RX rx = new RX();
    rx.req = req;
    rx.rxTime = currentTimeMillis() + dt;
    rx.rxPhyTime = t + dt*1000;
    // The recording is random noise of len samples, two floats each.
    rx.data = generateRandomSignal(len);
    // In ms, e.g. 8192 samples at 4096 Hz last 2000 ms.
    rx.duration = 1000 * len/basebandRate;
    channel.addArrival(rx);
    // Holding ongoingRx makes the modem busy, so new transmissions queue until the recording ends.
    ongoingRx = rx;

    // schedule end of recording + notification send
    add(new WakerBehavior(dt+rx.duration) {
      @Override
      public void onWake() {
        log.finer("REC end");
        // Another reception or transmission holding the modem, as after a clear, means the recording
        // was replaced: no notification is sent for it, and that one frees the modem when it ends.
        if (rx == ongoingRx) {
          RxBasebandSignalNtf msg = new RxBasebandSignalNtf(rx.req);
          msg.setPreambleID(0);
          msg.setCarrierFrequency(carrierFrequency);
          msg.setSamplingRate(basebandRate);
          msg.setSignal((float[])rx.data);
          msg.setRxTime(rx.rxPhyTime);
          send(msg);
          // Frees the modem and starts the next queued transmission, as endRx does.
          ongoingRx = null;
          TX tx = txQueue.poll();
          if (tx != null) startTx(tx);
        }
      }
    });
    return new Message(req, Performative.AGREE);
  }

  private TX createTX(TxFrameReq frame) {
    TX tx = new TX();
    tx.setPerformative(Performative.INFORM);
    tx.setRecipient(getAgentID());
    tx.from = address;
    tx.to = frame.getTo();
    tx.protocol = frame.getProtocol();
    tx.timestamped = frame.isTimestamped();
    tx.type = frame.getType();
    tx.data = frame.getData();
    tx.req = frame;
    tx.txLocation = location;
    // Airtime bits use the full frame length of the type, not the data size.
    tx.bits = 8*(frameLength[tx.type] + headerLength);
    tx.preambleDuration = (int)(preambleDuration*1000);
    tx.duration = frameDuration(tx.type);
    tx.dataRate = dataRate[tx.type];
    tx.txDelay = (int)(txDelay*1000);
    tx.txSchemeHash = getSchemeHash(tx.type);

    if (tx.timestamped) {
      // Timestamped frames use the longer delay as their default lead time.
      tx.txDelay = (int)(timestampedTxDelay*1000);
    }
    Long t = frame.getTxTime();
    if (t != null) {
      long dt = t - currentPhyTime();
      // dt is microseconds and txDelay milliseconds; with txDelay 50, a time 30000 us ahead fails,
      // while 200000 us ahead sets txDelay to 200.
      if (dt < tx.txDelay*1000)
        return null;
      // If the frame then waits in txQueue, startTx applies this delay from its own start time.
      tx.txDelay = (int)(dt/1000);
    }
    // Power is taken from the frame's own type.
    tx.sourceLevel = powerLevel[tx.type]+refPowerLevel;
    tx.enqueueTime = currentTimeMillis();
    return tx;
  }

  private TX createTX(TxBasebandSignalReq req) {
    TX tx = new TX();
    tx.setPerformative(Performative.INFORM);
    tx.setRecipient(getAgentID());
    tx.from = address;
    tx.to = 0;
    int preamble = req.getPreambleID();
    // The preamble ID travels in protocol; receivers drop signals whose protocol is 0.
    tx.protocol = preamble;
    tx.timestamped = false;
    // Fixes the power level used for signals to the type-1 setting.
    tx.type = 1;    // medium frames
    float[] sig = req.getSignal();
    // Shorter or missing signals are zero-padded to 2*maxSignalLength floats, so every signal
    // lasts the full maximum length.
    if (sig == null || sig.length < 2 * maxSignalLength) {
      float[] sig1 = sig;
      sig = new float[ 2 * maxSignalLength ];
      if (sig1 != null)
        System.arraycopy(sig1, 0, sig, 0, sig1.length);
    }
    tx.data = sig;
    tx.signal = true;
    tx.req = req;
    tx.txLocation = location;
    tx.bits = 0;
    tx.preambleDuration = (int)(1000f * (preamble > 0 ? preambleDuration : 0));
    // E.g. with a preamble and 8192 samples at 4096 Hz: 1000*(0.025 + 16384/2/4096) = 2025 ms.
    tx.duration = (int)(1000f * ((preamble > 0 ? preambleDuration : 0) + sig.length/2.f/basebandRate));
    tx.dataRate = 0;
    tx.txDelay = (int)(txDelay * 1000);
    // Zero matches the zero rxSchemeHash receivers assign to signals.
    tx.txSchemeHash = 0;
    Long t = req.getTxTime();
    if (t != null) {
      long dt = t - currentPhyTime();
      // Same lead-time rule as for frames, using the plain txDelay.
      if (dt < tx.txDelay * 1000)
        return null;
      tx.txDelay = (int)(dt/1000);
    }
    tx.sourceLevel = powerLevel[tx.type] + refPowerLevel;
    tx.enqueueTime = currentTimeMillis();
    return tx;
  }

  /**
   * Type 0 with defaults: 8*(16+5) = 168 bits at 512 bps is 0.328 s, plus 0.025 s preamble, giving
   * 353 ms after truncation.
   */
  private int frameDuration(int type) {
    float bits = 8*(frameLength[type] + headerLength);
    return (int)(1000*(preambleDuration + bits/dataRate[type]));
  }

  private void startTx(TX tx) {
    // Location is refreshed because the node may have moved while the frame was queued.
    updateInfo();
    tx.txLocation = location;
    long t = currentTimeMillis();
    tx.txTime = t + tx.txDelay;
    tx.txClockOfs = tofs;
    tx.txPhyTime = currentPhyTime() + tx.txDelay*1000;
    log.finer("TX start > "+tx.toString());
    ongoingTx = tx;
    // Receivers get the TX now and add txDelay and propagation delay themselves.
    platformSend(tx);
    channel.addTx(tx);

    // schedule tx frame start notification
    add(new WakerBehavior(tx.txDelay) {
      @Override
      public void onWake() {
        // The notification is skipped if clear() ran while waiting, because clear() ends the
        // ongoing transmission.
        if (ongoingTx == tx) {
          if (tracer != null) tracer.sent(tx, null);
          sendTxFrameNtf(tx);
        }
      }
    });

    // schedule tx frame end
    add(new WakerBehavior(tx.duration+tx.txDelay) {
      @Override
      public void onWake() {
        // A transmission ended by clear() must not end a later one or restart the queue.
        if (ongoingTx == tx) endTx(tx);
      }
    });
  }

  private void endTx(TX tx) {
    log.finer("TX end > "+tx.toString());
    ongoingTx = null;
    // start new TX from queue if available
    tx = txQueue.poll();
    if (tx != null) startTx(tx);
  }

  private void startRx(RX rx) {
    log.finer("RX start > "+rx.toString());
    // The arrival is registered with the channel before any checks, also when reception is
    // disabled or the modem is busy.
    channel.addArrival(rx);
    if (rxEnable) {   // if interface online
      if (getBusy()) {
        log.finer("Collision");  // we're still receiving or transmitting
        // A collision is reported only while receiving, not transmitting, and only if the new
        // arrival is itself detectable; the ongoing reception continues.
        if (!getTxOngoing()) {
          if (channel.detectRx(rx)) sendCollisionNtf(rx);
        }
        if (tracer != null) tracer.dropped(address, rx, "COLLISION");
      } else if (channel.detectRx(rx)) {
        // Only the arrival that claims the modem is later decoded in endRx.
        ongoingRx = rx;  // channel is clear, so reception starts now
      } else {
        log.finer("RX not detected");
        if (tracer != null) tracer.dropped(address, rx, "NOT_DETECTED");
      }
    }
  }

  private void endRx(RX rx) {
    log.finer("RX end > "+rx.toString());
    // Arrivals that lost to a collision, went undetected or were cleared end here without any
    // notification.
    if (ongoingRx == rx) {
      float error = channel.decodeRx(rx);
      // Delivery needs error-free decoding, no duplicate arrival and matching length and rate
      // settings.
      if (error == 0 && !rx.bad && rx.txSchemeHash == rx.rxSchemeHash) {
        // completely successful frame reception
        if (rx.signal)
          sendRxSignalNtf(rx);
        else
          sendRxFrameNtf(rx);
        if (tracer != null) tracer.received(address, rx, null);
      } else {
        // possibly successful frame reception, but something else prevented delivery
        if (rx.signal)
          sendRxBadSignalNtf(rx);
        else
          sendBadFrameNtf(rx);
        if (tracer != null) tracer.dropped(address, rx, "BAD_FRAME");
      }
      ongoingRx = null;
      TX tx = txQueue.poll();
      // The modem is free again, so the next queued transmission starts.
      if (tx != null) startTx(tx);
    }
  }

  private void clear() {
    // Queued frames are discarded without any notification.
    txQueue.clear();
    if (ongoingRx != null) {
      if (tracer != null) tracer.dropped(address, ongoingRx, "CLEAR");
      // The pending endRx then finds another ongoingRx and stays silent.
      ongoingRx = null;
    }
    if (ongoingTx != null) {
      channel.cancelTx(ongoingTx);
      // Resending the same TX makes receivers that still have it pending mark that reception bad
      // in processMessage.
      platformSend(ongoingTx);
      ongoingTx = null;
    }
  }

  private void sendCollisionNtf(RX rx) {
    CollisionNtf msg = new CollisionNtf();
    msg.setRecipient(ntf);
    msg.setRxTime(rx.rxPhyTime);
    log.fine(msg.toString());
    send(msg);
  }

  private void sendBadFrameNtf(RX rx) {
    BadFrameNtf msg = new BadFrameNtf();
    msg.setRecipient(ntf);
    msg.setRxTime(rx.rxPhyTime);
    msg.setType(rx.type);
    log.fine(msg.toString());
    send(msg);
  }

  private void sendRxFrameNtf(RX rx) {
    RxFrameNtf msg = new RxFrameNtf();
    msg.setFrom(rx.from);
    msg.setTo(rx.to);
    msg.setProtocol(rx.protocol);
    msg.setType(rx.type);
    msg.setData((byte[])rx.data);
    msg.setRxTime(rx.rxPhyTime);
    if (rx.timestamped) msg.setTxTime(rx.txPhyTime);
    // Frames for this address or broadcast address 0 go to ntf; overheard frames go to the snoop
    // topic.
    if (rx.to == address || rx.to == 0)
      msg.setRecipient(ntf);
    else
      msg.setRecipient(phySnoop);
    log.fine(msg.toString()+" Data:\n"+Utils.bytesToHexDump(msg.getData()));
    send(msg);
  }

  private void sendTxFrameNtf(TX tx) {
    // Built as a reply to the original request, so the requester gets the start-of-transmission
    // time.
    TxFrameNtf msg = new TxFrameNtf(tx.req);
    msg.setTxTime(tx.txPhyTime);
    msg.setType(tx.type);
    log.fine(msg.toString());
    send(msg);
  }

  private void sendRxSignalNtf(RX rx) {
    RxBasebandSignalNtf msg = new RxBasebandSignalNtf(ntf);
    // Only signals with preamble 1 reach here, since processMessage drops preamble-0 signals.
    msg.setPreambleID(1);
    msg.setCarrierFrequency(carrierFrequency);
    msg.setSamplingRate(basebandRate);
    msg.setSignal((float[])rx.data);
    msg.setRxTime(rx.rxPhyTime);
    send(msg);
  }

  private void sendRxBadSignalNtf(RX rx) {
    float[] signal = (float[])rx.data;
    // Replaces only this reception's reference; the sender's array is left unchanged.
    if (signal != null && signal.length > 0)
      rx.data = generateRandomSignal(signal.length);
    sendRxSignalNtf(rx);
  }

  private long currentPhyTime() {
    // Milliseconds since setup scaled to microseconds plus the offset, so resolution is 1 ms.
    return (currentTimeMillis()-t0)*1000 + tofs;
  }

  private boolean moved() {
    boolean rv = false;
    // The first call, or a change in dimension count, always counts as a move; the array reference
    // is kept for the next comparison.
    if (loggedLocation != null && loggedLocation.length == location.length) {
      for (int i = 0; i < location.length; i++)
        if (location[i] != loggedLocation[i])
          rv = true;
    } else
      rv = true;
    if (rv) loggedLocation = location;
    return rv;
  }

  private void updateSchemeHash() {
    for (int i = 0; i < schemeHash.length; i++) {
      // Hashes a string such as "16@512", so nodes with equal length and rate per type get equal
      // hashes.
      String s = Integer.toString(frameLength[i]) + "@" + Integer.toString(dataRate[i]);
      schemeHash[i] = s.hashCode();
    }
  }

  private long getSchemeHash(int type) {
    return schemeHash[type];
  }

  private float[] generateRandomSignal(int len){
    // Two floats per sample, each uniform in [-1, 1).
    float[] x = new float[2 * len];
    AgentLocalRandom r = AgentLocalRandom.current();
    for(int j = 0; j < x.length; j++) {
      x[j] = (float)r.nextDouble(-1, 1);
    }
    return x;
  }
}
