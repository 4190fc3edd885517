/*
 * Tests the MACA agent "mac" on a fresh two-node Simulator for each test, with a probe on each
 * node that sends requests and reads published notices. start waits until node 2's mac has
 * answered and sets node 1's contention window to 0, so timings start without back-off. Each test
 * starts a reservation with a ReservationReq and follows it through ReservationStatusNtf notices
 * read by status, which also checks that the reservation runs from node 1 to node 2. Some tests
 * switch a modem's receiver off through phy parameters to lose frames on purpose. Others send a
 * raw protocol 4 frame, the protocol on which the RTS arrives.
 */
package org.zaldalor.unet.mac;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.param.ParameterReq;
import org.zaldalor.fjage.param.ParameterRsp;
import org.zaldalor.unet.Nodes;
import org.zaldalor.unet.mac.maca.BackOffProtocol;
import org.zaldalor.unet.mac.maca.MacaParam;
import org.zaldalor.unet.phy.PhysicalParam;
import org.zaldalor.unet.phy.RxFrameNtf;
import org.zaldalor.unet.phy.TxFrameReq;
import org.zaldalor.unet.sim.Simulator;

/**
 * MACA channel reservations between the start's two nodes, 1000 m apart, over the simulated modem.
 */
public class MacaTest {

  /**
   * The same name reaches node 1's or node 2's mac, depending on which probe sends.
   */
  private static final AgentID MAC = new AgentID("mac");

  private Simulator sim;
  private Agent probe1, probe2;

  @Before
  public void start() {
    sim = Nodes.simulator();
    sim.getPlatform().start();
    probe1 = Nodes.probe(sim.getNode(1));
    probe2 = Nodes.probe(sim.getNode(2));
    // once mac has answered, its startup (which reads the modem's parameters) has run; node 1
    // sends its RTS with no back-off
    Nodes.get(probe2, "mac", -1, MacaParam.maxRange);
    Nodes.set(probe1, "mac", -1, MacaParam.contensionWindowSize, 0);
  }

  @After
  public void stop() {
    sim.shutdown();
  }

  /**
   * Duration is in seconds, as the timing check on a reservation of 1 shows.
   */
  private static ReservationReq reservation(int to, float duration, boolean reliable) {
    ReservationReq req = new ReservationReq();
    req.setRecipient(MAC);
    req.setTo(to);
    req.setDuration(duration);
    req.setReliable(reliable);
    return req;
  }

  /**
   * Fails if no notice comes within the timeout, if its status differs, or if it is not from node
   * 1 to node 2. The notice is returned so its request ID or payload can be read.
   */
  private static ReservationStatusNtf status(Agent probe, ReservationStatus status, long timeout) {
    ReservationStatusNtf ntf = (ReservationStatusNtf)probe.receive(ReservationStatusNtf.class, timeout);
    assertNotNull(status+" expected", ntf);
    assertEquals(status, ntf.getStatus());
    assertEquals(Arrays.asList(1, 2), Arrays.asList(ntf.getFrom(), ntf.getTo()));
    return ntf;
  }

  @Test
  public void reservation() {
    // Subscribes to mac for the REQUEST and status notices, and to phy to see the RTS frame
    // itself.
    probe2.subscribe(MAC);
    probe2.subscribe(new AgentID("phy"));
    // node 2's client gets time to accept
    Nodes.set(probe2, "mac", -1, MacaParam.acceptReqTimeout, 2000);
    ReservationReq req = reservation(2, 1, false);
    // The ReservationRsp only says the request is taken; the handshake goes on through notices.
    Message rsp = probe1.request(req, 5000);
    assertTrue(rsp instanceof ReservationRsp);
    // node 2 heard the RTS over its modem, and publishes the request, which its client accepts
    ReservationAcceptReq accept = new ReservationAcceptReq();
    accept.setRecipient(MAC);
    // The accept names the request by the ID in node 2's REQUEST notice; its payload comes back in
    // node 2's START notice.
    accept.setRequestID(status(probe2, ReservationStatus.REQUEST, 10000).getRequestID());
    accept.setPayload(new byte[] { 5 });
    assertEquals(Performative.AGREE, probe2.request(accept, 5000).getPerformative());
    RxFrameNtf rts = (RxFrameNtf)probe2.receive(RxFrameNtf.class, 1000);
    // The RTS node 2 heard came from node 1 on protocol 4.
    assertEquals(Arrays.asList(1, 4), Arrays.asList(rts.getFrom(), rts.getProtocol()));
    assertEquals(req.getMessageID(), status(probe1, ReservationStatus.START, 5000).getRequestID());
    // Measured from node 1's START to its END: a 1 s reservation must take at least 1000 ms and,
    // with slack, under 3000.
    long t0 = System.currentTimeMillis();
    assertEquals(req.getMessageID(), status(probe1, ReservationStatus.END, 5000).getRequestID());
    long t = System.currentTimeMillis()-t0;
    assertTrue(t+" ms", t >= 1000 && t < 3000);
    // node 2 reserved the channel too, a round trip longer
    t0 = System.currentTimeMillis();
    assertArrayEquals(new byte[] { 5 }, status(probe2, ReservationStatus.START, 1000).getPayload());
    status(probe2, ReservationStatus.END, 3000);
    assertTrue(System.currentTimeMillis()-t0 > 1000);
  }

  @Test
  public void cancel() {
    probe1.subscribe(MAC);
    // Two reservations are queued back to back, and the first is cancelled by its request ID.
    ReservationReq req = reservation(2, 1, false);
    assertTrue(probe1.request(req, 5000) instanceof ReservationRsp);
    ReservationReq next = reservation(2, 1, false);
    assertTrue(probe1.request(next, 5000) instanceof ReservationRsp);
    ReservationCancelReq cancel = new ReservationCancelReq();
    cancel.setRecipient(MAC);
    cancel.setRequestID(req.getRequestID());
    assertEquals(Performative.AGREE, probe1.request(cancel, 5000).getPerformative());
    assertEquals(req.getMessageID(), status(probe1, ReservationStatus.CANCEL, 5000).getRequestID());
    // the queued request is served next
    assertEquals(next.getMessageID(), status(probe1, ReservationStatus.START, 10000).getRequestID());
    assertEquals(next.getMessageID(), status(probe1, ReservationStatus.END, 3000).getRequestID());
    // Once the second has ended, no notice follows within 4 s, so the cancelled one never starts.
    assertNull(probe1.receive(ReservationStatusNtf.class, 4000));
  }

  @Test
  public void overheardCancel() {
    probe1.subscribe(MAC);
    // Lasts 2 s, so it is still running when the cancel frame arrives.
    ReservationReq req = reservation(2, 2, false);
    assertTrue(probe1.request(req, 5000) instanceof ReservationRsp);
    status(probe1, ReservationStatus.START, 10000);
    // node 1 overhears node 2 cancel a reservation with a node 3, which leaves its own in place
    TxFrameReq cancel = new TxFrameReq();
    cancel.setRecipient(new AgentID("phy"));
    cancel.setProtocol(4);
    cancel.setData(new byte[] { 0, 2, 0, 3 });
    // The frame goes straight to node 2's phy, past node 2's mac.
    assertEquals(Performative.AGREE, probe2.request(cancel, 5000).getPerformative());
    // Node 1 still gets END, not CANCEL, for its own request.
    assertEquals(req.getMessageID(), status(probe1, ReservationStatus.END, 5000).getRequestID());
  }

  @Test
  public void lostCts() throws InterruptedException {
    probe2.subscribe(MAC);
    // node 1 is deaf until node 2's CTS has passed it, then repeats its RTS, which node 2, reserved
    // for it, answers again
    Nodes.set(probe1, "phy", -1, PhysicalParam.rxEnable, false);
    ReservationReq req = reservation(2, 3, false);
    assertTrue(probe1.request(req, 5000) instanceof ReservationRsp);
    status(probe2, ReservationStatus.REQUEST, 10000);
    // Node 2 reaches START even though node 1 could not hear its CTS.
    status(probe2, ReservationStatus.START, 3000);
    Thread.sleep(1500);
    // Turned back on before the 3 s reservation runs out, so node 1's repeated RTS can still be
    // answered and its START reported.
    Nodes.set(probe1, "phy", -1, PhysicalParam.rxEnable, true);
    assertEquals(req.getMessageID(), status(probe1, ReservationStatus.START, 10000).getRequestID());
  }

  @Test
  public void refusals() {
    // Refused in turn: a reservation to node 1 itself, to broadcast address 0, with zero duration,
    // and with a duration of 410.
    for (ReservationReq req: new ReservationReq[] { reservation(1, 1, false), reservation(0, 1, false),
        reservation(2, 0, false), reservation(2, 410, false) })
      assertEquals(req.toString(), Performative.REFUSE, probe1.request(req, 5000).getPerformative());
    ReservationReq req = reservation(2, 1, false);
    // A start time of 0 is refused as well, and no status notice follows any of these refusals.
    req.setStartTime(0L);
    assertEquals(Performative.REFUSE, probe1.request(req, 5000).getPerformative());
    assertNull(probe1.receive(ReservationStatusNtf.class, 1000));
  }

  @Test
  public void failureAfterRetries() {
    // With node 2 deaf, every RTS goes unanswered and the request must end in FAILURE.
    Nodes.set(probe2, "phy", -1, PhysicalParam.rxEnable, false);
    long t0 = System.currentTimeMillis();
    ReservationReq req = reservation(2, 1, false);
    assertTrue(probe1.request(req, 5000) instanceof ReservationRsp);
    // each RTS waits for the CTS over the largest round trip, two frames, and a second of buffer
    assertEquals(req.getMessageID(), status(probe1, ReservationStatus.FAILURE, 25000).getRequestID());
    long t = System.currentTimeMillis()-t0;
    // With the default range of 2000, as read in parameters, failure takes more than 8 s.
    assertTrue(t+" ms", t > 2*4000);
    // a shorter range shortens the wait
    Nodes.set(probe1, "mac", -1, MacaParam.maxRange, 100);
    t0 = System.currentTimeMillis();
    req = reservation(2, 1, false);
    assertTrue(probe1.request(req, 5000) instanceof ReservationRsp);
    assertEquals(req.getMessageID(), status(probe1, ReservationStatus.FAILURE, 25000).getRequestID());
    t = System.currentTimeMillis()-t0;
    assertTrue(t+" ms", t < 2*4000);
  }

  @Test
  public void acknowledgement() {
    probe2.subscribe(MAC);
    // Reliable, so node 2's client is expected to answer with an acknowledgement.
    assertTrue(probe1.request(reservation(2, 1, true), 5000) instanceof ReservationRsp);
    status(probe2, ReservationStatus.REQUEST, 10000);
    Object id = status(probe2, ReservationStatus.START, 3000).getRequestID();
    TxAckReq ack = new TxAckReq();
    ack.setRecipient(MAC);
    ack.setRequestID(id);
    ack.setPayload(new byte[10]);
    // A 10-byte payload is refused; parameters reads ackPayloadSize as 9.
    assertEquals(Performative.REFUSE, probe2.request(ack, 5000).getPerformative());
    ack = new TxAckReq();
    ack.setRecipient(MAC);
    ack.setRequestID(id);
    ack.setPayload(new byte[] { 7, 8 });
    // The 2-byte payload is agreed and reaches node 1 as RxAckNtf from node 2, before node 1's
    // START and END.
    assertEquals(Performative.AGREE, probe2.request(ack, 5000).getPerformative());
    RxAckNtf ntf = (RxAckNtf)probe1.receive(RxAckNtf.class, 5000);
    assertEquals(2, ntf.getFrom());
    assertArrayEquals(new byte[] { 7, 8 }, ntf.getPayload());
    status(probe1, ReservationStatus.START, 1000);
    status(probe1, ReservationStatus.END, 1000);
  }

  @Test
  public void parameters() {
    ParameterRsp rsp = Nodes.get(probe1, "mac", 1, MacaParam.backOffProtocol, MacaParam.reservationRetries,
      MacaParam.maxRange, MacParam.channelBusy, MacParam.ackPayloadSize);
    // Defaults read: uniform back-off, 1 retry, 2000 m range, channel not busy, 9-byte
    // acknowledgement payload.
    assertEquals(Arrays.asList(BackOffProtocol.UNIFORM, 1, 2000, false, 9), Arrays.asList(rsp.get(MacaParam.backOffProtocol),
      rsp.get(MacaParam.reservationRetries), rsp.get(MacaParam.maxRange), rsp.get(MacParam.channelBusy), rsp.get(MacParam.ackPayloadSize)));
    // Set as a long 3L, the value is answered as the int 3.
    assertEquals(3, Nodes.set(probe1, "mac", 0, MacaParam.reservationRetries, 3L));
    // the range is capped, and at least one copy of an ack is sent
    assertEquals(3000, Nodes.set(probe1, "mac", -1, MacaParam.maxRange, 5000));
    assertEquals(1, Nodes.set(probe1, "mac", -1, MacaParam.multiAck, 0));
    // Index 2 is refused, unlike the indexes -1, 0 and 1 used above.
    ParameterReq req = new ParameterReq(MAC).get(MacaParam.maxRange);
    req.setIndex(2);
    assertEquals(Performative.REFUSE, probe1.request(req, 5000).getPerformative());
  }
}
