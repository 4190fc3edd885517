/*
 * Runs a MACA-style channel reservation agent on top of a PHY agent. Client ReservationReq
 * messages become RTS PDUs in a FIFO queue. When the node is idle, a random backoff timer sends
 * the head RTS, and the addressee answers with a CTS either when its client accepts or when the
 * accept timeout expires. The reservation then runs on a timer until an Ack, a Cancel or a timeout
 * ends it. Overheard RTS and CTS frames move the node into deferring states, so it stays quiet
 * during exchanges between other nodes. All paths share macState, the host role, metaInfoMap and
 * timerInfoMap, all keyed by the packed reservation id.
 */
package org.zaldalor.unet.mac.maca;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.AgentLocalRandom;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.WakerBehavior;
import org.zaldalor.unet.DatagramParam;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.Protocol;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.UnetAgent;
import org.zaldalor.unet.mac.MacCapability;
import org.zaldalor.unet.mac.MacParam;
import org.zaldalor.unet.mac.ReservationAcceptReq;
import org.zaldalor.unet.mac.ReservationCancelReq;
import org.zaldalor.unet.mac.ReservationReq;
import org.zaldalor.unet.mac.ReservationRsp;
import org.zaldalor.unet.mac.ReservationStatus;
import org.zaldalor.unet.mac.ReservationStatusNtf;
import org.zaldalor.unet.mac.RxAckNtf;
import org.zaldalor.unet.mac.TxAckReq;
import org.zaldalor.unet.nodeinfo.NodeInfoParam;
import org.zaldalor.unet.phy.PhysicalChannelParam;
import org.zaldalor.unet.phy.PhysicalParam;
import org.zaldalor.unet.phy.RxFrameNtf;
import org.zaldalor.unet.phy.TxFrameNtf;
import org.zaldalor.unet.phy.TxFrameReq;

/**
 * <p>
 * This class is an implementation of the MACA medium access control scheme.
 * </p>
 * <p>
 * A typical Service Request/Response Interaction scenario involving the transmitter and receiver
 * nodes is as follows. You need to send the ReservationReq message with payload to be transmitted
 * to the receiver in order to initiate the channel reservation process. For each successful
 * reservation, you should expect the following notifications: ReservationNtf(START) and
 * ReservationNtf(END). If the reservation fails after the allowed number of retries, you should
 * expect the ReservationNtf(FAILURE). In order to cancel an existing reservation, you need to send
 * the ReservationCancelReq message, after which a ReservationNtf(CANCEL) is sent.
 * </p>
 * <p>
 * The ReservationReq messages received from other agents are queued by the MACA agent. If a
 * resevation already exists, no new reservations are processed. Queued requests are processed on
 * the FIFO basis.
 * </p>
 *
 */
public class Maca extends UnetAgent {

  /**
   * Protocol value used for MACA Pdu
   */
  private static final int PROTOCOL = Protocol.MAC;

  /**
   * Different kind of MAC States
   */
  private enum MacState {
    /**
     * IDLE and BACKOFF are the only states that getChannelBusy treats as free. CTS_WAIT covers
     * three cases: a sender awaiting its CTS, a receiver about to send one, and a node that
     * overheard an RTS. DATA marks this node's own reservation and OTHER_DATA one overheard from a
     * CTS.
     */
    IDLE, CTS_WAIT, BACKOFF, DATA, OTHER_DATA;
  }

  /**
   * Selects the formula used in getBackOffDuration.
   */
  private BackOffProtocol backOffProtocol = BackOffProtocol.UNIFORM;
  /**
   * For UNIFORM it multiplies the base backoff into the upper bound. For EXPONENTIAL it scales the
   * draw by half its value.
   */
  private int contensionWindowSize = 2;
  /**
   * getNextReq keeps a queued request only while its numberOfTries is at most this value.
   * Otherwise it fails the request.
   */
  private int reservationRetries = 1;
  /**
   * Divided by propagationSpeed and multiplied by 1000 to give maxPropagationDelay in
   * milliseconds. For example, 2000 / 1540 * 1000 = 1298.7, which rounds up to 1299 ms.
   */
  private int maxRange = 2000;
  /**
   * Number of times transmit sends an Ack frame. additionalBuffer also uses it to size the ack
   * time.
   */
  private int multiAck = 2;
  private int reservationPayloadSize = 9;
  /**
   * processRequest refuses a TxAckReq whose payload is longer than this many bytes.
   */
  private int ackPayloadSize = 9;
  /**
   * Milliseconds a receiver waits for a ReservationAcceptReq before sending its CTS anyway. The
   * value also enters additionalBuffer and the control timer.
   */
  private int acceptReqTimeout = 100;
  private long controlTimerBuffer = 1000;
  /**
   * Upper bound in milliseconds, exclusive, for a requested duration: 409600 ms is 409.6 s.
   */
  int maxDuration = 409600;

  private AgentID phy;
  private int address = -1;
  private AgentLocalRandom random;
  /**
   * Head of the queue is the request in progress. It stays queued until the reservation ends,
   * fails or is cancelled.
   */
  private Queue<MacaPDU> incomingReqQueue = new ArrayDeque<MacaPDU>();
  private MacState macState = MacState.IDLE;
  /**
   * This node's own requests, keyed by the id packed in getID. The CTS handler, Ack and EarlyAck
   * handlers look them up here.
   */
  private HashMap<Integer, MacaPDU> metaInfoMap = new HashMap<Integer, MacaPDU>();
  /**
   * All timers started for a reservation id, in insertion order. stopAllTimers and clearTimerMap
   * must both run to retire an id.
   */
  private HashMap<Integer, Set<MacaTimer>> timerInfoMap = new HashMap<Integer, Set<MacaTimer>>();

  // keep only latest CTS and RTS PDUs, other snooped control pdu's are unncessary
  private MacaPDU otherLatestCTS = null;
  /**
   * Overheard PDUs are stored through buildOtherReqPDU, so their to/from and id are reversed from
   * the frame heard.
   */
  private MacaPDU otherLatestRTS = null;
  /**
   * latestRTS is the RTS addressed to this node. latestCTS is the CTS this node built in reply,
   * and processAckReq needs both.
   */
  private MacaPDU latestRTS = null;
  private MacaPDU latestCTS = null;

  /**
   * Starts at a random value and is advanced by getMacaSeqNo.
   */
  private int currentMacaSeqNumber = 0;
  /**
   * Role of this node in the current exchange: transmitter, receiver or other. A null value means
   * none.
   */
  private MacaHost host;
  /**
   * Acks already sent, kept for ackTTL seconds. A repeated RTS for the same id gets the stored Ack
   * back instead of a new CTS.
   */
  private Map<Integer, MacaPDU> oldAcks = new HashMap<Integer, MacaPDU>();
  /**
   * Finished requests keyed by client request id and removed after ackTTL seconds. processRequest
   * checks it to reuse an earlier sequence number.
   */
  private Map<Object, MacaPDU> oldIncomingReq = new HashMap<Object, MacaPDU>();
  /**
   * In seconds; the TTL timers multiply it by 1000.
   */
  private long ackTTL = 1800;

  private int propagationSpeed = 1540;
  private int frameDuration;
  private int maxPropagationDelay = 0;

  @Override
  protected void setup() {
    // The random source feeds the EXPONENTIAL backoff.
    random = AgentLocalRandom.current();
    register(Services.MAC);
    addCapability(MacCapability.RELIABILITY);
  }

  @Override
  protected void startup() {
    // Without a PHY agent nothing can be sent, so the agent stops itself.
    AgentID aid = agentForService(Services.PHYSICAL);
    if (aid == null) {
      log.severe("PHY agent not found, aborting...");
      stop();
      return;
    }
    phy = aid;
    // Subscribing to the PHY topic is how RxFrameNtf messages reach processMessage.
    subscribe(topic(aid));
    propagationSpeed = (int) getPhyParam(PhysicalParam.propagationSpeed, -1)
        .floatValue();
    if (propagationSpeed <= 0) {
      log.warning("unable to fetch propagation speed, maca would not work correctly.");
    }
    // Frame duration is read in seconds and rounded up to milliseconds, so 0.4801 s becomes 481
    // ms.
    frameDuration = (int) Math
        .ceil(getPhyParam(PhysicalChannelParam.frameDuration, 0).floatValue()
            * 1000);
    // With the defaults this is 1299 ms. setMaxRange repeats the same calculation.
    maxPropagationDelay = (int) Math.ceil(((float) maxRange / propagationSpeed) * 1000);
    // The first sequence number handed out is therefore between 1 and 200.
    currentMacaSeqNumber = new Random().nextInt(200);
  }

  @Override
  protected List<Parameter> getParameterList() {
    return allOf(MacParam.class, MacaParam.class);
  }

  @Override
  protected List<Parameter> getParameterList(int index) {
    // Indexes 0 and 1 share the same parameter list. Any other index has none.
    return (index >= 0 && index <= 1) ? allOf(MacParam.class, MacaParam.class) : null;
  }

  @Override
  protected Message processRequest(Message msg) {
    // A request is accepted only with a positive duration, no start time, a unicast peer other
    // than this node, and a duration that passes checkDuration.
    if (msg instanceof ReservationReq) {
      if (((ReservationReq) msg).getDuration() <= 0) {
        return new Message(msg, Performative.REFUSE);
      }
      if (((ReservationReq) msg).getStartTime() != null) {
        return new Message(msg, Performative.REFUSE);
      }
      if ((((ReservationReq) msg).getTo() != nodeAddress()) && (((ReservationReq) msg).getTo() != 0)
          && checkDuration(((ReservationReq) msg).getDuration())) {
        ReservationReq req = (ReservationReq) msg;
        MacaPDU pdu = new MacaPDU();
        // Duration goes from seconds to milliseconds plus the buffer. For example, 2.0 s reliable
        // with frameDuration 500 and delay 1299 gives 2000 + (100 + 2*500 + 1299) = 4399 ms.
        pdu.duration = (int) Math
            .ceil(req.getDuration() * 1000 + additionalBuffer(req.isReliable()));
        if (oldIncomingReq.containsKey(req.getMessageID())) {
          pdu.macaSeqNo = oldIncomingReq.get(req.getMessageID()).macaSeqNo;
        } else {
          pdu.macaSeqNo = getMacaSeqNo();
        }
        pdu.payload = req.getPayload();
        pdu.reliable = req.isReliable();
        pdu.to = req.getTo();
        pdu.from = nodeAddress();
        pdu.type = MacaPDUType.RTS;
        pdu.clientAid = req.getSender();
        pdu.clientReqMsgId = req.getRequestID();
        // The id ties the queue entry, metaInfoMap, timers and the peer's CTS together.
        pdu.id = getID(pdu.macaSeqNo, nodeAddress(), req.getTo());
        incomingReqQueue.add(pdu);
        metaInfoMap.put(pdu.id, pdu);
        // The response goes back at once; progress is reported later through ReservationStatusNtf
        // messages.
        processReservationReq();
        return new ReservationRsp(msg);
      } else {
        log.warning("Incorrect parameters, reservation request refused.");
        return new Message(msg, Performative.REFUSE);
      }
    } else if (msg instanceof ReservationCancelReq) {
      processReservationCancelReq((ReservationCancelReq) msg);
      return new Message(msg, Performative.AGREE);
    } else if (msg instanceof TxAckReq) {
      // Payload size is the only check here. processAckReq's result does not change the reply.
      if (((TxAckReq) msg).getPayload().length <= ackPayloadSize) {
        processAckReq((TxAckReq) msg);
        return new Message(msg, Performative.AGREE);
      } else {
        return new Message(msg, Performative.REFUSE);
      }
    } else if (msg instanceof ReservationAcceptReq) {
      if (processReservationAcceptReq(msg)) {
        return new Message(msg, Performative.AGREE);
      } else {
        return new Message(msg, Performative.REFUSE);
      }
    }
    // Any other request type is not handled by this agent.
    return null;
  }

  private int getID(int macaSeq, int from, int to) {
    // Packs sequence, sender and receiver into one int. For example, seq 5, from 3, to 7 gives
    // 327680 | 768 | 7 = 328455. An exchange is always keyed with the RTS sender in the middle
    // byte.
    return (macaSeq << 16) | (from << 8) | to;
  }

  /**
   * Duration is in seconds and is truncated to milliseconds. 409.5 passes, while 409.6 gives
   * 409600 and fails the strict less-than test.
   */
  private boolean checkDuration(float duration) {
    if (duration != 0) {
      int dur = (int) (duration * 1000);
      if (dur < maxDuration) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void processMessage(Message msg) {
    if (msg instanceof RxFrameNtf) {
      // Frames of other protocols are ignored. The sender address comes from the frame header, not
      // the PDU bytes.
      if (((RxFrameNtf) msg).getProtocol() == PROTOCOL) {
        MacaPDU pdu = new MacaPDU();
        pdu.from = ((RxFrameNtf) msg).getFrom();
        pdu.decode(((RxFrameNtf) msg).getData());
        handleRxFrameNtf(pdu, ((RxFrameNtf) msg).getFrom());
      }
    }
  }

  private void processReservationReq() {
    // A new request starts only from IDLE. The state becomes BACKOFF before getNextReq so the node
    // is marked occupied while stale requests are dropped.
    if (macState.equals(MacState.IDLE) && incomingReqQueue.size() > 0) {
      changeState(MacState.BACKOFF);
      MacaPDU reqpdu = getNextReq();
      if (reqpdu != null) {
        long backOffTime = getTimerDuration(MacaTimerType.BACKOFF);
        createAddTimer(backOffTime, reqpdu, MacaTimerType.BACKOFF);
      } else {
        changeState(MacState.IDLE);
      }
    } else if (incomingReqQueue.size() == 0) {
      changeState(MacState.IDLE);
    }
  }

  /**
   * Looks up the queued request by client request id and removes it from the queue. The tear-down
   * depends on whether any timers were ever started for it.
   */
  private void processReservationCancelReq(ReservationCancelReq msg) {
    int id = 0;
    MacaPDU pdu = null;
    boolean flag = false;
    // look in the queue for the reservation with given message ID
    if (incomingReqQueue.size() >= 1) {
      Iterator<MacaPDU> iter = incomingReqQueue.iterator();
      while (iter.hasNext()) {
        MacaPDU temp = iter.next();
        if (temp.clientReqMsgId.equals(msg.getRequestID())) {
          pdu = temp;
          id = temp.id;
          flag = timerInfoMap.containsKey(id);
          iter.remove();
          break;
        }
      }
    }
    if (flag) {
      Set<MacaTimer> timerList = timerInfoMap.get(id);
      // Only the first timer still running is acted on. A BACKOFF timer means nothing went on air,
      // so only the client is told. Any other timer means an RTS or CTS went out, so a Cancel PDU
      // is broadcast before the loop stops.
      for (MacaTimer timer : timerList) {
        if (timer.done()) {
          continue;
        }
        stopTimer(id, timer.type);
        createAndSendReservationNtf(pdu, ReservationStatus.CANCEL);
        if (timer.type == MacaTimerType.BACKOFF) {
          continue;
        }
        // send cancel PDU to the other nodes
        MacaPDU cancelPdu = new MacaPDU();
        cancelPdu.type = MacaPDUType.Cancel;
        cancelPdu.macaSeqNo = pdu.macaSeqNo;
        cancelPdu.id = pdu.id;
        cancelPdu.duration = 0;
        cancelPdu.to = pdu.to;
        cancelPdu.clientReqMsgId = pdu.clientReqMsgId;
        transmit(cancelPdu);
        createAndSendReservationNtf(cancelPdu, ReservationStatus.CANCEL);
        break;
      }
      setChannelBusy(false);
      metaInfoMap.remove(id);
      macState = MacState.IDLE;
      clearTimerMap(id);
      // Passes false because the entry was already removed from the queue above. Polling again
      // would drop the next request.
      cleanupRequest(id, false);
      processReservationReq();
    } else if (pdu != null) {
      // A queued request without timers has sent nothing, so only its client is told.
      createAndSendReservationNtf(pdu, ReservationStatus.CANCEL);
      metaInfoMap.remove(id);
    }
  }

  private boolean processAckReq(TxAckReq msg) {
    // The request id is the reservation id given in the REQUEST notification, which is the CTS id
    // on the receiver side.
    Integer id = (Integer) msg.getRequestID();
    MacaTimer timer = queryTimer(id, MacaTimerType.CHANNELRESERVATION);
    // Acks are accepted only while this node is a receiver with a running reservation timer.
    if (latestRTS != null && timer != null && !timer.done()) {
      // TODO: if ack timed out and timr.done() returns false, then it is a problem
      timer.stop();
      MacaPDU ackPdu = latestRTS;
      ackPdu.payload = msg.getPayload();
      MacaPDU pdu = new MacaPDU();
      pdu.type = MacaPDUType.Ack;
      pdu.macaSeqNo = ackPdu.macaSeqNo;
      pdu.duration = 0;
      pdu.id = ackPdu.id;
      pdu.payload = ackPdu.payload;
      pdu.to = ackPdu.from;
      pdu.clientReqMsgId = ackPdu.clientReqMsgId;
      transmit(pdu);
      // The on-air frame was already encoded as Ack. The stored copy is marked EarlyAck, so a
      // repeated RTS answered from oldAcks is handled by handleEarlyAckPdu at the sender.
      pdu.type = MacaPDUType.EarlyAck;
      oldAcks.put(pdu.id, pdu);
      add(new AckTTLTimer(ackTTL * 1000, pdu.id));
      latestRTS = null;
      latestCTS = null;
      otherLatestCTS = null;
      otherLatestRTS = null;
      changeState(MacState.IDLE);
      metaInfoMap.remove(id);
      stopAllTimers(id);
      clearTimerMap(id);
      host = null;
      createAndSendReservationNtf(ackPdu, ReservationStatus.END);
      processReservationReq();
      return true;
    } else {
      return false;
    }
  }

  private boolean processReservationAcceptReq(Message msg) {
    ReservationAcceptReq req = (ReservationAcceptReq) msg;
    // Succeeds only while the accept timer for that id is still running. After the timeout the CTS
    // has already gone out with the RTS payload.
    MacaTimer acceptReqTimer = queryTimer((Integer) req.getRequestID(), MacaTimerType.ACCEPTREQ);
    if (acceptReqTimer != null && !acceptReqTimer.done()) {
      stopTimer((Integer) req.getRequestID(), MacaTimerType.ACCEPTREQ);
      MacaPDU pdu = acceptReqTimer.pdu;
      pdu.payload = req.getPayload();
      changeState(MacState.DATA);
      // Sending the CTS also starts the reservation timer and the START notification inside
      // transmit.
      transmit(pdu);
      return true;
    } else {
      return false;
    }
  }

  private void handleRxFrameNtf(MacaPDU pdu, int from) {
    switch (pdu.type) {
      case CTS:
        handleCTSPdu(pdu);
        break;
      case RTS:
        handleRTSPdu(pdu);
        break;
      case Ack:
        handleAckPdu(pdu, true);
        break;
      case EarlyAck:
        handleEarlyAckPdu(pdu);
        break;
      case Cancel:
        handleCancelPdu(pdu);
        break;
      default:
        log.warning("unsupported type of Maca Pdu");
        break;
    }
  }

  private void handleRTSPdu(MacaPDU rts) {
    // The id is built as sender-then-receiver, matching the id the RTS sender stored for itself.
    rts.id = getID(rts.macaSeqNo, rts.from, rts.to);
    if (rts.to == nodeAddress()) {
      if (macState.equals(MacState.IDLE) || macState.equals(MacState.BACKOFF)
          || macState.equals(MacState.DATA)) {
        // During DATA, only a repeat of the RTS behind the current CTS is served. That happens
        // when the sender missed the CTS or the Ack, and the old timers are dropped so new ones
        // can replace them.
        if (macState.equals(MacState.DATA)) {
          if (latestCTS == null || latestCTS.id != getID(rts.macaSeqNo, rts.to, rts.from)) {
            return;
          }
          stopAllTimers(latestCTS.id);
          clearTimerMap(latestCTS.id);
        } else if (macState.equals(MacState.BACKOFF)) {
          MacaPDU inprocessPdu = incomingReqQueue.peek();
          stopTimer(inprocessPdu.id, MacaTimerType.BACKOFF);
          clearTimerMap(inprocessPdu.id);
        }
        // A reservation that already finished replays its Ack instead of starting a new one.
        if (oldAcks.containsKey(rts.id)) {
          // send ack pdu
          transmit(oldAcks.get(rts.id));
        } else {
          latestRTS = rts;
          host = MacaHost.receiver;
          changeState(MacState.CTS_WAIT);
          MacaPDU cts = buildOtherReqPDU(rts, MacaPDUType.CTS);
          latestCTS = cts;
          createAndSendReservationNtf(cts, ReservationStatus.REQUEST);
          createAddTimer(acceptReqTimeout, cts, MacaTimerType.ACCEPTREQ);
        }
      }
    } else {
      // pdu's not meant for the current node
      if (macState.equals(MacState.IDLE) || macState.equals(MacState.BACKOFF)
          || macState.equals(MacState.OTHER_DATA) || macState.equals(MacState.CTS_WAIT)) {
        // When deferring to an overheard reservation, only a repeat RTS for that same reservation
        // restarts the wait.
        if (macState.equals(MacState.OTHER_DATA)) {
          if (otherLatestCTS == null || otherLatestCTS.id != rts.id) {
            return;
          }
          stopAllTimers(rts.id);
        } else if (macState.equals(MacState.BACKOFF)) {
          MacaPDU inprocessPdu = incomingReqQueue.peek();
          stopTimer(inprocessPdu.id, MacaTimerType.BACKOFF);
          clearTimerMap(inprocessPdu.id);
        } else if (macState.equals(MacState.CTS_WAIT)) {
          if (otherLatestRTS == null || otherLatestRTS.id != rts.id) {
            return;
          }
        }
        otherLatestRTS = buildOtherReqPDU(rts, MacaPDUType.RTS);
        long duration = getTimerDuration(MacaTimerType.CONTROL);
        host = MacaHost.other;
        changeState(MacState.CTS_WAIT);
        // The control timer bounds the wait for the CTS that should follow.
        // cleanupPostControlTimeout frees the node if none is heard.
        createAddTimer(duration, otherLatestRTS, MacaTimerType.CONTROL);
      }
    }
  }

  private void handleCTSPdu(MacaPDU ctsPdu) {
    // A CTS travels receiver-to-sender, so swapping to and from rebuilds the sender's own id for
    // the metaInfoMap lookup.
    ctsPdu.id = getID(ctsPdu.macaSeqNo, ctsPdu.to, ctsPdu.from);
    if (ctsPdu.to == nodeAddress()) {
      if (macState.equals(MacState.CTS_WAIT)) {
        MacaPDU pdu = metaInfoMap.get(ctsPdu.id);
        if (pdu != null) {
          // The CTS counts only if this node sent the RTS and transmit marked it as waiting.
          if (host == MacaHost.transmitter && pdu.waitingForCTS) {
            stopTimer(pdu.id, MacaTimerType.CONTROL);
            createAndSendReservationNtf(pdu, ReservationStatus.START);
            changeState(MacState.DATA);
            // The sender's timer is the bare PDU duration; receivers and bystanders add
            // propagation delay.
            long d = getReservationDuration(pdu, host);
            createAddTimer(d, pdu, MacaTimerType.CHANNELRESERVATION);
          } else {
            // recevied cts pdu from uncommanded recipient
            // uncommanded recipient means the node is in reset state due to power cycling
            // wait for cts timeout / cancel timeout
            log.warning(nodeAddress()
                + " node seems to be reset as the RTS is missing");
          }
        }
      }
    } else {
      // pdu's not meant for the current node
      if (macState.equals(MacState.IDLE) || macState.equals(MacState.BACKOFF)
          || macState.equals(MacState.CTS_WAIT) || macState.equals(MacState.OTHER_DATA)) {
        // An overheard CTS replaces any pending overheard RTS and this node's own backoff. In
        // OTHER_DATA it is acted on only when it repeats the CTS being deferred to.
        if (macState.equals(MacState.OTHER_DATA)) {
          if (otherLatestCTS == null || ctsPdu.id != otherLatestCTS.id) {
            return;
          }
          stopAllTimers(otherLatestCTS.id);
        }
        if (otherLatestRTS != null) {
          stopAllTimers(otherLatestRTS.id);
          clearTimerMap(otherLatestRTS.id);
          otherLatestRTS = null;
        }
        if (macState.equals(MacState.BACKOFF)) {
          MacaPDU inprocessPdu = incomingReqQueue.peek();
          stopTimer(inprocessPdu.id, MacaTimerType.BACKOFF);
          clearTimerMap(inprocessPdu.id);
        }
        otherLatestCTS = buildOtherReqPDU(ctsPdu, MacaPDUType.CTS);
        host = MacaHost.other;
        changeState(MacState.OTHER_DATA);
        // A bystander adds one maxPropagationDelay. For example, 4399 + 1299 = 5698 ms.
        long duration = getReservationDuration(ctsPdu, host);
        createAndSendReservationNtf(otherLatestCTS, ReservationStatus.START);
        createAddTimer(duration, otherLatestCTS, MacaTimerType.CHANNELRESERVATION);
      }
    }
  }

  private void handleCancelPdu(MacaPDU pdu) {
    int id = 0;
    // The id is built one way for an overheard exchange and the other way for one involving this
    // node, matching how each side stored it. A Cancel of any other reservation is ignored.
    if (host == MacaHost.other) {
      id = getID(pdu.macaSeqNo, pdu.from, pdu.to);
      pdu.id = id;
      if (otherLatestCTS == null || otherLatestCTS.id != id) {
        return;
      }
      otherLatestCTS = null;
    } else {
      id = getID(pdu.macaSeqNo, pdu.to, pdu.from);
      pdu.id = id;
      // A Cancel is acted on only if this node still holds timers for that id.
      if (!timerInfoMap.containsKey(id)) {
        return;
      }
      boolean flag = false;
      if (latestRTS != null || latestCTS != null) {
        latestCTS = null;
        latestRTS = null;
        flag = true;
      }
      if (flag) {
        Set<MacaTimer> l = timerInfoMap.get(pdu.id);
        if (l != null) {
          for (MacaTimer timer : l) {
            if (!(timer.done())) {
              stopTimer(pdu.id, timer.type);
              clearTimerMap(pdu.id);
            }
          }
        }
      }
    }
    // All branches that get this far free the channel and restart queue processing.
    setChannelBusy(false);
    metaInfoMap.remove(id);
    stopAllTimers(id);
    clearTimerMap(id);
    createAndSendReservationNtf(pdu, ReservationStatus.CANCEL);
    host = null;
    processReservationReq();
  }

  private void handleEarlyAckPdu(MacaPDU pdu) {
    int id = getID(pdu.macaSeqNo, pdu.to, pdu.from);
    pdu.id = id;
    // An EarlyAck answers a repeated RTS, so any running CTS wait is ended first. This clears
    // waitingForCTS and returns to IDLE.
    if (pdu.to == nodeAddress()) {
      MacaTimer timer = queryTimer(pdu.id, MacaTimerType.CONTROL);
      if (timer != null && !timer.done()) {
        timer.stop();
        cleanupPostControlTimeout(pdu);
      }
    }
    if (pdu.to == nodeAddress() && metaInfoMap.containsKey(pdu.id)) {
      MacaPDU metaInfo = metaInfoMap.get(pdu.id);
      RxAckNtf ntf = new RxAckNtf();
      ntf.setFrom(pdu.from);
      ntf.setPayload(pdu.payload);
      ntf.setRecipient(metaInfo.clientAid);
      ntf.setRequestID(metaInfo.id);
      send(ntf);
      log.fine(ntf.toString());
      // Passes false so no END notification follows, unlike the plain Ack path.
      cleanUpPostReservationTimeout(metaInfo, false);
    }
  }

  private void handleAckPdu(MacaPDU pdu, boolean isCleanupNeeded) {
    int id = getID(pdu.macaSeqNo, pdu.to, pdu.from);
    pdu.id = id;
    // A later copy of a repeated Ack finds the entry already removed and falls to the else branch.
    // That branch acts only if an overheard CTS is still held.
    if (pdu.to == nodeAddress() && metaInfoMap.containsKey(pdu.id)) {
      MacaPDU metaInfo = metaInfoMap.get(pdu.id);
      RxAckNtf ntf = new RxAckNtf();
      ntf.setFrom(pdu.from);
      ntf.setPayload(pdu.payload);
      ntf.setRecipient(metaInfo.clientAid);
      ntf.setRequestID(metaInfo.id);
      send(ntf);
      if (isCleanupNeeded) {
        cleanUpPostReservationTimeout(metaInfo, true);
      }
    } else if (isCleanupNeeded && otherLatestCTS != null) {
      // eavesdrop on ack pdus between other nodes
      cleanUpPostReservationTimeout(otherLatestCTS, true);
    }
  }

  private MacaPDU buildOtherReqPDU(MacaPDU rts, MacaPDUType type) {
    // Swaps to/from and the id order, so the result is addressed back to the frame's sender. It
    // has no client request id, so its notifications are named by id.
    int id = getID(rts.macaSeqNo, rts.to, rts.from);
    MacaPDU pdu = new MacaPDU();
    pdu.to = rts.from;
    pdu.from = rts.to;
    pdu.id = id;
    pdu.macaSeqNo = rts.macaSeqNo;
    pdu.duration = rts.duration;
    pdu.clientReqMsgId = null;
    pdu.payload = rts.payload;
    pdu.reliable = rts.reliable;
    pdu.type = type;
    return pdu;
  }

  /**
   * Returns the first timer of that type whether or not it has already fired, or null if none
   * exists.
   */
  private MacaTimer queryTimer(int requestID, MacaTimerType type) {
    if (timerInfoMap.containsKey(requestID)) {
      Set<MacaTimer> l = timerInfoMap.get(requestID);
      for (MacaTimer timer : l) {
        if (timer.type == type) {
          return timer;
        }
      }
    }
    return null;
  }

  private long getTimerDuration(MacaTimerType type) {
    if (type == MacaTimerType.BACKOFF) {
      return getBackOffDuration();
    } else if (type == MacaTimerType.CONTROL) {
      return getControlTimerDuration();
    } else {
      // Timer types without a computed length get zero here; callers pass their own durations for
      // those.
      return 0;
    }
  }

  /**
   * Worked example with duration 4399 and delay 1299: transmitter 4399 ms, receiver 6997 ms, other
   * 5698 ms.
   */
  private long getReservationDuration(MacaPDU pdu, MacaHost h) {
    long duration = pdu.duration;
    if (h == MacaHost.receiver) {
      duration += 2 * maxPropagationDelay;
    } else if (h == MacaHost.other) {
      duration += maxPropagationDelay;
    }
    return duration;
  }

  private long getControlTimerDuration() {
    // TODO: check for data sender, data receiver, other node and adjust the timer accordingly
    long timerValue = (2 * maxPropagationDelay) + (2 * frameDuration) + acceptReqTimeout
        + controlTimerBuffer;
    return timerValue;
  }

  private long getBackOffDuration() {
    if (backOffProtocol == BackOffProtocol.UNIFORM) {
      // The result lies anywhere from 0 to the upper bound. With frameDuration 500 and delay 1299,
      // the bound is 2 * 3598 = 7196 ms, and a draw of 0.25 gives 1799 ms.
      long minBackOffValue = 2 * (frameDuration + maxPropagationDelay);
      long maxBackOffValue = contensionWindowSize * minBackOffValue;
      AgentLocalRandom rnd = new AgentLocalRandom();
      double rndDouble = rnd.nextDouble(0, 1);
      // return a uniformly distributed random value between 0 and max
      return (long) Math.ceil(rndDouble * maxBackOffValue);
    } else if (backOffProtocol == BackOffProtocol.EXPONENTIAL) {
      // The draw is scaled by half the window and multiplied by 1000. With a window of 2 the scale
      // is 1000.
      double rate = contensionWindowSize / 2.0;
      double nextExp = (random.nextExp() * rate) * 1000;
      return (long) nextExp;
    }
    return 0;
  }

  private MacaPDU getNextReq() {
    while (incomingReqQueue.size() >= 1) {
      MacaPDU req = incomingReqQueue.peek();
      // numberOfTries grows by one each time transmit confirms an RTS. A request that has used up
      // its retries is failed and removed, and the next head is checked.
      if (req.numberOfTries <= getReservationRetries()) {
        return req;
      } else {
        createAndSendReservationNtf(incomingReqQueue.peek(), ReservationStatus.FAILURE);
        // Passes true, which polls the queue, so it must only be called for the head request, as
        // here.
        cleanupRequest(req.id, true);
        if (incomingReqQueue.size() >= 1) {
          continue;
        } else {
          changeState(MacState.IDLE);
          break;
        }
      }
    }
    return null;
  }

  private ReservationStatusNtf createAndSendReservationNtf(MacaPDU reqpdu,
      ReservationStatus status) {
    ReservationStatusNtf msg = new ReservationStatusNtf();
    // A reservation heard from a peer has no client request: it is named by its id, which
    // ReservationAcceptReq and TxAckReq take.
    msg.setRequestID(reqpdu.clientReqMsgId != null ? reqpdu.clientReqMsgId : reqpdu.id);
    msg.setStatus(status);
    // For CTS and other reversed PDUs, to and from are swapped back. This makes the notification's
    // from always the node that sent the RTS.
    if (reqpdu.type == MacaPDUType.RTS) {
      msg.setTo(reqpdu.to);
      msg.setFrom(reqpdu.from);
    } else {
      msg.setTo(reqpdu.from);
      msg.setFrom(reqpdu.to);
      msg.setPayload(reqpdu.payload);
    }
    msg.setRecipient(reqpdu.clientAid);
    // A failure with no client agent goes to the LINK service agent. Notices of reservations heard
    // from peers (no client request) are published on the agent's topic.
    if (status == ReservationStatus.FAILURE && reqpdu.clientAid == null) {
      msg.setRecipient(agentForService(Services.LINK));
    } else if (reqpdu.clientAid == null && reqpdu.clientReqMsgId == null) {
      msg.setRecipient(topic());
    }
    
    // TODO: remove the logging statements
    if (status == ReservationStatus.START) {
      log.fine("resvlogs|s " + nodeAddress() + " " + msg.getFrom() + " " + msg.getTo());
    } else if (status == ReservationStatus.END) {
      log.fine("resvlogs|e " + nodeAddress() + " " + msg.getFrom() + " " + msg.getTo());
    } else if (status == ReservationStatus.CANCEL) {
      log.fine("resvlogs|c " + nodeAddress() + " " + msg.getFrom() + " " + msg.getTo());
    }
    send(msg);
    log.fine(msg.toString());
    return msg;
  }

  /**
   * Values wrap so 255 is never returned; after 254 the next value is 0.
   */
  private int getMacaSeqNo() {
    currentMacaSeqNumber += 1;
    if (currentMacaSeqNumber == 255) {
      currentMacaSeqNumber = 0;
    }
    return currentMacaSeqNumber;
  }

  /**
   * Returns 0 when the PHY gives no answer. The callers then compute with zero.
   */
  private Number getPhyParam(Parameter param, int index) {
    Object rsp = get(phy, index, param);
    if (rsp != null) {
      return (Number) rsp;
    } else {
      log.warning("unable to fetch phy parameter(" + param + ")");
      return 0;
    }
  }

  /**
   * Stops and forgets timers and clears the role. With toRemove, it also pops the queue head and
   * records it for ackTTL seconds.
   */
  private void cleanupRequest(int id, boolean toRemove) {
    stopAllTimers(id);
    clearTimerMap(id);
    host = null;
    if (toRemove) {
      metaInfoMap.remove(id);
      MacaPDU removedPdu = incomingReqQueue.poll();
      oldIncomingReq.put(removedPdu.clientReqMsgId, removedPdu);
      add(new IncomingReqTTLTimer(ackTTL * 1000, removedPdu.clientReqMsgId));
    }
  }

  /**
   * Unreliable reservations add only the accept timeout. Reliable ones also add time for multiAck
   * Ack frames plus one propagation delay.
   */
  private int additionalBuffer(boolean isReliable) {
    int duration = acceptReqTimeout;
    if (isReliable) {
      int ackTime = multiAck * frameDuration + maxPropagationDelay;
      duration += ackTime;
    }
    return duration;
  }

  private int nodeAddress() {
    // The address stays -1 and is queried again on each call until NODE_INFO answers.
    if (address == -1) {
      Object rsp = get(agentForService(Services.NODE_INFO), NodeInfoParam.address);
      if (rsp != null) {
        address = ((Number) rsp).intValue();
      }
    }
    return address;
  }

  private void transmit(MacaPDU macaPdu) {
    TxFrameReq req = new TxFrameReq();
    String messageID = req.getMessageID();
    // Frames are broadcast at the PHY level so that bystanders can overhear them; the real
    // addressee is inside the PDU.
    req.setTo(0);
    req.setProtocol(PROTOCOL);
    req.setType(0);
    req.setRecipient(phy);
    // The PDU is encoded at send time, so changing its type afterwards does not alter what went on
    // air.
    req.setData(macaPdu.encode(getPhyParam(DatagramParam.MTU, 0).intValue()));
    if (macaPdu.type == MacaPDUType.Ack) {
      // Every Ack copy uses the same request, and so the same message id.
      for (int i = 0; i < multiAck; i++) {
        send(req);
      }
    } else {
      send(req);
    }
    // Waits up to the agent timeout for a TxFrameNtf. Follow-up timers start only when its
    // reply-to matches this request; if none arrives, no timer is started here.
    Message rsp = receive(TxFrameNtf.class, timeout);
    TxFrameNtf ntf = null;
    if (rsp != null) {
      ntf = (TxFrameNtf) rsp;
      if (ntf.getInReplyTo().equals(messageID)) {
        // After a confirmed RTS, the try count rises and the control timer starts waiting for the
        // CTS. After a confirmed CTS, the reservation timer starts and START is reported.
        if (macaPdu.type == MacaPDUType.RTS) {
          macaPdu.numberOfTries += 1;
          // set wait for CTS flags to true in the meta info
          if (metaInfoMap.get(macaPdu.id) != null) {
            metaInfoMap.get(macaPdu.id).waitingForCTS = true;
          }
          // wait for the CTS frame until the control timer expires
          long ctrlPduTime = getTimerDuration(MacaTimerType.CONTROL);
          createAddTimer(ctrlPduTime, macaPdu, MacaTimerType.CONTROL);
        } else if (macaPdu.type == MacaPDUType.CTS) {
          long timerDuration = getReservationDuration(macaPdu, host);
          createAddTimer(timerDuration, macaPdu, MacaTimerType.CHANNELRESERVATION);
          createAndSendReservationNtf(macaPdu, ReservationStatus.START);
        }
      }
    } else {
      log.warning(nodeAddress() + ": transmission of " + macaPdu.type + " frame failed!");
    }
  }

  private void addTimer(int requestId, MacaTimer timer) {
    if (timerInfoMap.containsKey(requestId)) {
      Set<MacaTimer> l = timerInfoMap.get(requestId);
      l.add(timer);
      // Re-putting the same set object is redundant but harmless; the set is already stored.
      timerInfoMap.put(requestId, l);
    } else {
      Set<MacaTimer> l = new LinkedHashSet<MacaTimer>();
      l.add(timer);
      timerInfoMap.put(requestId, l);
    }
  }

  // returns the remaining time in milliseconds, or -1 if no running timer was found
  private long stopTimer(int requestId, MacaTimerType type) {
    long duration = -1;
    if (timerInfoMap.containsKey(requestId)) {
      Set<MacaTimer> l = timerInfoMap.get(requestId);
      Iterator<MacaTimer> iter = l.iterator();
      while (iter.hasNext()) {
        MacaTimer timer = iter.next();
        if (timer.type == type && !timer.done()) {
          duration = timer.getWakeupTime() - currentTimeMillis();
          timer.stop();
          break;
        }
      }
    }
    return duration;
  }

  /**
   * Stops timers but keeps the map entry; callers pair it with clearTimerMap.
   */
  private void stopAllTimers(int requestId) {
    if (timerInfoMap.containsKey(requestId)) {
      Set<MacaTimer> l = timerInfoMap.get(requestId);
      for (MacaTimer timer : l) {
        timer.stop();
      }
    }
  }

  private void clearTimerMap(int requestId) {
    if (timerInfoMap.containsKey(requestId)) {
      timerInfoMap.remove(requestId);
    }
  }

  /**
   * Timers are filed under the PDU's id, so the PDU's id must already be set.
   */
  private MacaTimer createAddTimer(long millis, MacaPDU pdu, MacaTimerType timerType) {
    MacaTimer timer = new MacaTimer(millis, pdu, timerType);
    addTimer(pdu.id, timer);
    add(timer);
    return timer;
  }

  /**
   * Removes a stored Ack once ackTTL has passed. After that, a repeated RTS gets a fresh CTS
   * instead.
   */
  private class AckTTLTimer extends WakerBehavior {
    int id;

    public AckTTLTimer(long millis, int id) {
      super(millis);
      this.id = id;
    }

    @Override
    public void onWake() {
      oldAcks.remove(id);
    }

  }

  /**
   * Removes a finished request record once ackTTL has passed.
   */
  private class IncomingReqTTLTimer extends WakerBehavior {
    Object reqId;

    public IncomingReqTTLTimer(long millis, Object id) {
      super(millis);
      this.reqId = id;
    }

    @Override
    public void onWake() {
      oldIncomingReq.remove(reqId);
    }

  }

  private class MacaTimer extends WakerBehavior {
    MacaPDU pdu;
    MacaTimerType type;

    public MacaTimer(long millis, MacaPDU pdu, MacaTimerType type) {
      super(millis);
      this.pdu = pdu;
      this.type = type;
    }

    @Override
    public void onWake() {
      switch (this.type) {
        case BACKOFF:
          // If the channel became busy during backoff, no RTS is sent. The request stays queued
          // until processReservationReq runs again.
          if (!getChannelBusy()) {
            changeState(MacState.CTS_WAIT);
            host = MacaHost.transmitter;
            transmit(pdu);
          }
          break;
        case CONTROL:
          cleanupPostControlTimeout(pdu);
          break;
        case CHANNELRESERVATION:
          cleanUpPostReservationTimeout(pdu, true);
          break;
        case ACCEPTREQ:
          // Accept timeout: the CTS is sent with the RTS payload copied by buildOtherReqPDU.
          changeState(MacState.DATA);
          transmit(pdu);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Ends a reservation. A transmitter retires its queue head and remembers it; a receiver drops
   * its RTS/CTS pair. In both cases the node returns to IDLE and the next request starts.
   */
  private void cleanUpPostReservationTimeout(MacaPDU pdu, boolean sendResvNtf) {
    if (host == MacaHost.transmitter) {
      MacaPDU removedPdu = incomingReqQueue.poll();
      if (removedPdu != null) {
        oldIncomingReq.put(removedPdu.clientReqMsgId, removedPdu);
        add(new IncomingReqTTLTimer(ackTTL * 1000, removedPdu.clientReqMsgId));
      }
    } else {
      latestRTS = null;
      latestCTS = null;
    }
    otherLatestCTS = null;
    otherLatestRTS = null;
    changeState(MacState.IDLE);
    metaInfoMap.remove(pdu.id);
    stopAllTimers(pdu.id);
    clearTimerMap(pdu.id);
    host = null;
    if (sendResvNtf) {
      createAndSendReservationNtf(pdu, ReservationStatus.END);
    }
    processReservationReq();
  }

  /**
   * For a transmitter, the request stays queued and is retried through backoff, counted by
   * numberOfTries. A bystander drops the overheard RTS and its timers.
   */
  private void cleanupPostControlTimeout(MacaPDU pdu) {
    changeState(MacState.IDLE);
    if (host == MacaHost.transmitter) {
      if (metaInfoMap.get(pdu.id) != null) {
        metaInfoMap.get(pdu.id).waitingForCTS = false;
      }
    } else if (host == MacaHost.other) {
      host = null;
      if (otherLatestRTS != null) {
        stopAllTimers(otherLatestRTS.id);
        clearTimerMap(otherLatestRTS.id);
        otherLatestRTS = null;
      }
    }
    if (incomingReqQueue.size() != 0) {
      processReservationReq();
    }
  }

  public BackOffProtocol getBackOffProtocol() {
    return backOffProtocol;
  }

  public void setBackOffProtocol(BackOffProtocol backOffProtocol) {
    this.backOffProtocol = backOffProtocol;
  }

  public int getContensionWindowSize() {
    return contensionWindowSize;
  }

  public void setContensionWindowSize(int size) {
    this.contensionWindowSize = size;
  }

  public int getReservationRetries() {
    return reservationRetries;
  }

  public void setReservationRetries(int reservationRetries) {
    this.reservationRetries = reservationRetries;
  }

  public int getMaxRange() {
    return maxRange;
  }

  public void setMaxRange(int maxRange) {
    // Range is capped at 3000, and the propagation delay is recomputed at once so the timers
    // follow.
    if (maxRange <= 3000) {
      this.maxRange = maxRange;
    } else {
      this.maxRange = 3000;
    }
    maxPropagationDelay = (int) Math.ceil(((float) this.maxRange / propagationSpeed) * 1000);
  }

  public int getMultiAck() {
    return multiAck;
  }

  public void setMultiAck(int multiAck) {
    // Values below 1 are raised to 1 so an Ack is always sent at least once.
    if (multiAck < 1) {
      this.multiAck = 1;
    } else {
      this.multiAck = multiAck;
    }
  }

  public boolean getChannelBusy() {
    if (macState.equals(MacState.IDLE) || macState.equals(MacState.BACKOFF)) {
      return false;
    } else {
      return true;
    }
  }

  private void setChannelBusy(boolean channelBusy) {
    // Only the false case does anything; marking the channel busy is left to the state changes.
    if (!channelBusy) {
      changeState(MacState.IDLE);
    }
  }

  public int getReservationPayloadSize() {
    return reservationPayloadSize;
  }

  public int getAckPayloadSize() {
    return ackPayloadSize;
  }

  /**
   * Milliseconds converted to seconds, so the default reports 409.6.
   */
  public float getMaxReservationDuration() {
    return maxDuration / 1000f;
  }

  public Float getRecommendedReservationDuration() {
    return null;
  }
  
  public int getAcceptReqTimeout() {
    return acceptReqTimeout;
  }
  
  public void setAcceptReqTimeout(int timeout) {
    acceptReqTimeout = timeout;
  }
  
  private void changeState (MacState state) {
    log.fine(nodeAddress() + " State "  + macState + " -> " + state);
    macState = state;
  }
  
  public long getAckTTL() {
    return ackTTL;
  }

  public void setAckTTL(long ackTTL) {
    this.ackTTL = ackTTL;
  }
}
