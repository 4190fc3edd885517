/*
 * Tests the ranging agent on a fresh two-node Simulator, with nodes 1000 m apart and both probes
 * subscribed to ranging's topic. start waits for phy and ranging on each node to answer a
 * parameter read, so their startup has run before any request. The helper range runs one range
 * from node 1 to node 2 and checks the result lies within 3 m of 1000. Other tests build on it to
 * read and clear synchronisation info, send a beacon, and see how maxRange, lifetime and
 * maxBadRangeCnt decide whether a range is good and whether the clock offset is kept.
 */
package org.zaldalor.unet.phy;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.unet.Nodes;
import org.zaldalor.unet.sim.HalfDuplexModemParam;
import org.zaldalor.unet.sim.Simulator;

/**
 * Ranging between the start's two nodes, 1000 m apart.
 */
public class RangingTest {

  /**
   * Addressed by name, so each probe reaches the ranging or phy agent on its own node.
   */
  private static final AgentID RANGING = new AgentID("ranging");
  private static final AgentID PHY = new AgentID("phy");

  private Simulator sim;
  private Agent probe1, probe2;

  @Before
  public void start() {
    sim = Nodes.simulator();
    sim.getPlatform().start();
    probe1 = Nodes.probe(sim.getNode(1));
    probe2 = Nodes.probe(sim.getNode(2));
    // once an agent has answered, its startup has run
    for (Agent p: new Agent[] { probe1, probe2 })
      for (String a: new String[] { "phy", "ranging" })
        Nodes.get(p, a, -1, RangeParam.maxRange);
    probe1.subscribe(RANGING);
    probe2.subscribe(RANGING);
  }

  @After
  public void stop() {
    sim.shutdown();
  }

  /**
   * Sets the recipient on any request to ranging, then waits up to 5 s for the reply.
   */
  private static Message ask(Agent probe, Message req) {
    req.setRecipient(RANGING);
    return probe.request(req, 5000);
  }

  private static RangeReq rangeReq(int to) {
    RangeReq req = new RangeReq();
    req.setTo(to);
    return req;
  }

  private static SyncInfoRsp syncInfo(Agent probe, int to) {
    Message rsp = ask(probe, new SyncInfoReq(to));
    // Any other reply, such as the FAILURE once the offset is gone, gives null.
    return rsp instanceof SyncInfoRsp ? (SyncInfoRsp)rsp : null;
  }

  /** Ranges from node 1 to node 2, and returns node 1's notice. */
  private RangeNtf range() {
    assertEquals(Performative.AGREE, ask(probe1, rangeReq(2)).getPerformative());
    // Up to 15 s, which leaves room for the exchange over 1000 m.
    RangeNtf ntf = (RangeNtf)probe1.receive(RangeNtf.class, 15000);
    // Node 1's notice is reported as from 2 to 1 and must be valid.
    assertEquals(Arrays.asList(2, 1, true), Arrays.asList(ntf.getFrom(), ntf.getTo(), ntf.isValid()));
    assertEquals(1000, ntf.getRange(), 3);
    return ntf;
  }

  @Test
  public void rangeToNode2() {
    RangeNtf ntf = range();
    // node 1 tells node 2 the range and offset it found
    RangeNtf ntf2 = (RangeNtf)probe2.receive(RangeNtf.class, 5000);
    assertEquals(Arrays.asList(1, 2), Arrays.asList(ntf2.getFrom(), ntf2.getTo()));
    // Both sides agree on the range within 0.1 m, and each sees the offset with the opposite sign.
    assertEquals(ntf.getRange(), ntf2.getRange(), 0.1);
    assertEquals(-ntf.getOffset(), ntf2.getOffset());
  }

  @Test
  public void syncInfoAndClear() {
    // Clocks set 100 apart give an offset of 100,000,000 microseconds, so clockOffset is in
    // seconds.
    Nodes.set(probe1, "phy", -1, HalfDuplexModemParam.clockOffset, 10f);
    Nodes.set(probe2, "phy", -1, HalfDuplexModemParam.clockOffset, 110f);
    range();
    SyncInfoRsp rsp = syncInfo(probe1, 2);
    assertEquals(2, rsp.getPeer());
    // node 2's clock minus node 1's, in microseconds
    assertEquals(100000000, rsp.getOffset(), 1);
    ClearSyncReq req = new ClearSyncReq();
    req.setNode(2);
    assertEquals(Performative.AGREE, ask(probe1, req).getPerformative());
    // After the clear, asking for sync info fails.
    assertEquals(Performative.FAILURE, ask(probe1, new SyncInfoReq(2)).getPerformative());
  }

  @Test
  public void beacon() {
    probe2.subscribe(PHY);
    assertEquals(Performative.AGREE, ask(probe1, new BeaconReq()).getPerformative());
    RxFrameNtf ntf = (RxFrameNtf)probe2.receive(RxFrameNtf.class, 10000);
    // The beacon is broadcast to address 0 and carries its transmit time.
    assertEquals(Arrays.asList(1, 0), Arrays.asList(ntf.getFrom(), ntf.getTo()));
    assertNotNull(ntf.getTxTime());
  }

  @Test
  public void refusals() {
    // Ranging to broadcast address 0 ends in FAILURE, and so does clearing node 127.
    assertEquals(Performative.FAILURE, ask(probe1, rangeReq(0)).getPerformative());
    ClearSyncReq req = new ClearSyncReq();
    req.setNode(127);
    assertEquals(Performative.FAILURE, ask(probe1, req).getPerformative());
  }

  @Test
  public void rangeLimits() {
    // The set answers with the float 500 although an int was given.
    assertEquals(500f, Nodes.set(probe1, "ranging", -1, RangeParam.maxRange, 500));
    assertEquals(Performative.AGREE, ask(probe1, rangeReq(2)).getPerformative());
    // Takes either kind of notice, so a wrong kind fails the instanceof check and shows its text
    // instead of a timeout.
    Message ntf = probe1.receive(m -> m instanceof RangeNtf || m instanceof BadRangeNtf, 15000);
    assertTrue(String.valueOf(ntf), ntf instanceof BadRangeNtf);
    assertEquals(2, ((BadRangeNtf)ntf).getFrom());
    // About 1000 m were measured, beyond the 500 m limit, so the notice is BadRangeNtf.
    assertEquals(1000, ((BadRangeNtf)ntf).getRange(), 3);
    // a bad range keeps no offset
    assertNull(syncInfo(probe1, 2));
  }

  @Test
  public void oneWayWithinLifetime() {
    // Lifetime 60, so the offset from the first range is still valid for the second.
    Nodes.set(probe1, "ranging", -1, RangeParam.lifetime, 60);
    RangeNtf first = range();
    // Takes node 2's copy of the first notice so it does not linger.
    assertNotNull(probe2.receive(RangeNtf.class, 5000));
    // a valid offset needs only a beacon from node 2, asked for by node 1
    probe2.subscribe(PHY);
    RangeNtf ntf = range();
    RxFrameNtf rx = (RxFrameNtf)probe2.receive(RxFrameNtf.class, 1000);
    assertEquals(4, rx.getData()[0]);
    // The second range agrees with the first within 1 m.
    assertEquals(first.getRange(), ntf.getRange(), 1);
    // a bad range beyond maxBadRangeCnt drops the offset
    Nodes.set(probe1, "ranging", -1, RangeParam.maxBadRangeCnt, 0);
    Nodes.set(probe1, "ranging", -1, RangeParam.maxRange, 500);
    // The offset is still held just before the bad range.
    assertNotNull(syncInfo(probe1, 2));
    assertEquals(Performative.AGREE, ask(probe1, rangeReq(2)).getPerformative());
    assertNotNull(probe1.receive(BadRangeNtf.class, 15000));
    assertNull(syncInfo(probe1, 2));
  }
}
