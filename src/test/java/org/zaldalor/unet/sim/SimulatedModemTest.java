/*
 * Tests the simulated physical layer and link of a two-node simulation by sending requests from
 * probe agents and checking replies, notifications, timings and the files the simulation writes.
 * Each test gets a fresh simulator whose output goes to a new temporary directory, so the baseband
 * and trace tests can read what their own run wrote. Node 1's probe mostly sends, and node 2's
 * probe subscribes to the notification topic it needs before it waits. Parameters are read and set
 * through the Nodes helpers, with index -1 for agent-wide values and 0 or 1 for a channel.
 */
package org.zaldalor.unet.sim;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.param.ParameterReq;
import org.zaldalor.fjage.param.ParameterRsp;
import org.zaldalor.unet.ClearReq;
import org.zaldalor.unet.DatagramDeliveryNtf;
import org.zaldalor.unet.DatagramNtf;
import org.zaldalor.unet.DatagramParam;
import org.zaldalor.unet.DatagramReq;
import org.zaldalor.unet.DatagramTransmissionNtf;
import org.zaldalor.unet.Nodes;
import org.zaldalor.unet.RefuseRsp;
import org.zaldalor.unet.Topics;
import org.zaldalor.unet.bb.BasebandParam;
import org.zaldalor.unet.bb.BasebandSignalMonitorParam;
import org.zaldalor.unet.bb.RecordBasebandSignalReq;
import org.zaldalor.unet.bb.RxBasebandSignalNtf;
import org.zaldalor.unet.bb.TxBasebandSignalReq;
import org.zaldalor.unet.nodeinfo.NodeInfo;
import org.zaldalor.unet.phy.BadFrameNtf;
import org.zaldalor.unet.phy.PhysicalChannelParam;
import org.zaldalor.unet.phy.PhysicalParam;
import org.zaldalor.unet.phy.RxFrameNtf;
import org.zaldalor.unet.phy.TxFrameNtf;
import org.zaldalor.unet.phy.TxFrameReq;

/**
 * The simulated modem, link, baseband monitor and trace of the start's two nodes, 1000 m apart.
 */
public class SimulatedModemTest {

  private static final AgentID PHY = new AgentID("phy");
  private static final AgentID LINK = new AgentID("link");
  private static final byte[] DATA = { 1, 2, 3, 4 };

  private File dir;
  private Simulator sim;
  private Agent probe1, probe2;

  @Before
  public void start() {
    // The simulator is given this directory, and the baseband and trace tests look for their files
    // in it.
    dir = Nodes.tempDir();
    sim = Nodes.simulator(dir);
    sim.getPlatform().start();
    probe1 = Nodes.probe(sim.getNode(1));
    probe2 = Nodes.probe(sim.getNode(2));
    // once an agent has answered, its startup (which finds the node info) has run
    for (Agent p: new Agent[] { probe1, probe2 })
      for (String a: new String[] { "phy", "link" })
        Nodes.get(p, a, -1, DatagramParam.MTU);
  }

  @After
  public void stop() {
    // The trace test has already shut the simulator down by the time this runs, so this is its
    // second shutdown.
    sim.shutdown();
  }

  /**
   * Builds a frame request for the modem; type is also the channel index, and 1 is the data frame,
   * as the frames test shows.
   */
  private static TxFrameReq frame(int type, int to, int protocol, byte[] data) {
    TxFrameReq req = new TxFrameReq();
    req.setRecipient(PHY);
    req.setType(type);
    req.setTo(to);
    req.setProtocol(protocol);
    req.setData(data);
    return req;
  }

  /**
   * Reliability is passed as an object, so null leaves it unset rather than false.
   */
  private static DatagramReq datagram(AgentID agent, int to, Boolean reliability) {
    DatagramReq req = new DatagramReq();
    req.setRecipient(agent);
    req.setTo(to);
    req.setProtocol(5);
    req.setData(DATA);
    req.setReliability(reliability);
    return req;
  }

  /**
   * Returns null when no reply comes within 5 s, so an assertion on the performative fails instead
   * of the test hanging.
   */
  private static Performative perf(Agent probe, Message req) {
    Message rsp = probe.request(req, 5000);
    return rsp == null ? null : rsp.getPerformative();
  }

  /**
   * Reads the modem's busy flag, which is true while it transmits or receives a frame.
   */
  private static boolean busy(Agent probe) {
    return (Boolean)Nodes.get(probe, "phy", -1, PhysicalParam.busy).get(PhysicalParam.busy);
  }

  @Test
  public void frames() {
    float c = (Float)Nodes.get(probe1, "phy", -1, PhysicalParam.propagationSpeed).get(PhysicalParam.propagationSpeed);
    float duration = (Float)Nodes.get(probe1, "phy", 1, PhysicalChannelParam.frameDuration).get(PhysicalChannelParam.frameDuration);
    // Expected delay in ms is the travel time over 1000 m plus the frame's air time; at a speed of
    // 1500 m/s with channel 1's 0.544 s frame, it is about 667 + 544 = 1211 ms.
    float dt = 1000*1000/c + 1000*duration;
    probe2.subscribe(PHY);
    // node 1's clock is 50 minutes ahead
    Nodes.set(probe1, "phy", -1, HalfDuplexModemParam.clockOffset, 3000f);
    long t0 = System.currentTimeMillis();
    // its reliability is never set
    TxFrameReq req = frame(1, 2, 3, DATA);
    assertEquals(Performative.AGREE, perf(probe1, req));
    TxFrameNtf txNtf = (TxFrameNtf)probe1.receive(TxFrameNtf.class, 2000);
    assertEquals(req.getMessageID(), txNtf.getInReplyTo());
    // The transmit time is in microseconds, so the 3000 s clock offset shows as 3000e6, with a
    // tolerance of 60 s.
    assertEquals(3000e6, txNtf.getTxTime(), 60e6);
    RxFrameNtf ntf = (RxFrameNtf)probe2.receive(RxFrameNtf.class, 5000);
    long t = System.currentTimeMillis()-t0;
    // The reception must not come before the physical delay, and it must come less than 2 s after
    // it.
    assertTrue(t+" ms", t >= dt && t < dt+2000);
    // The fields are from, to, protocol and type, and they match frame(1, 2, 3, DATA) sent by node
    // 1.
    assertEquals(Arrays.asList(1, 2, 3, 1), Arrays.asList(ntf.getFrom(), ntf.getTo(), ntf.getProtocol(), ntf.getType()));
    assertArrayEquals(DATA, ntf.getData());
    // a datagram goes as a data frame
    assertEquals(Performative.AGREE, perf(probe1, datagram(PHY, 2, null)));
    ntf = (RxFrameNtf)probe2.receive(RxFrameNtf.class, 5000);
    assertEquals(Arrays.asList(1, 2, 5, 1), Arrays.asList(ntf.getFrom(), ntf.getTo(), ntf.getProtocol(), ntf.getType()));
    assertArrayEquals(DATA, ntf.getData());
    // a frame to another node is only snooped
    Agent snoop = Nodes.probe(sim.getNode(2));
    // The snoop sub-topic of phy carries frames addressed to other nodes.
    snoop.subscribe(snoop.topic(PHY, "snoop"));
    assertEquals(Performative.AGREE, perf(probe1, frame(1, 3, 0, DATA)));
    assertEquals(3, ((RxFrameNtf)snoop.receive(RxFrameNtf.class, 5000)).getTo());
    // Node 2's own topic gets nothing for a frame to node 3.
    assertNull(probe2.receive(RxFrameNtf.class, 500));
  }

  @Test
  public void refusalsAndErrors() {
    // a control frame holds 16 bytes, and protocols go up to 15
    assertEquals(Performative.AGREE, perf(probe1, frame(0, 2, 15, new byte[16])));
    // A 17-byte control frame is one byte over the limit, so it is refused before it is sent.
    assertEquals(Performative.REFUSE, perf(probe1, frame(0, 2, 0, new byte[17])));
    // Protocol 16 is one above the largest allowed value.
    assertEquals(Performative.REFUSE, perf(probe1, frame(1, 2, 16, DATA)));
    // The modem refuses a datagram that asks for reliability.
    assertEquals(Performative.REFUSE, perf(probe1, datagram(PHY, 2, true)));
    ((NodeInfo)sim.getNode(1).getAgent(new AgentID("node"))).setLocation((double[])null);
    // Without a location for node 1, the request is accepted by the protocol but ends in FAILURE,
    // since no path to node 2 can be worked out.
    assertEquals(Performative.FAILURE, perf(probe1, frame(1, 2, 0, DATA)));
  }

  @Test
  public void clear() throws Exception {
    // node 1's data frames take 2 s
    Nodes.set(probe1, "phy", 1, PhysicalChannelParam.dataRate, 512);
    probe2.subscribe(PHY);
    assertEquals(Performative.AGREE, perf(probe1, frame(1, 2, 0, DATA)));
    // The frame takes 2 s, so the modem is still transmitting when it is checked right after the
    // AGREE.
    assertTrue(busy(probe1));
    ClearReq req = new ClearReq();
    req.setRecipient(PHY);
    assertEquals(Performative.AGREE, perf(probe1, req));
    assertFalse(busy(probe1));
    // the frame has left, and node 2 drops it while receiving it
    for (int i = 0; i < 100 && !busy(probe2); i++)
      Thread.sleep(20);
    assertTrue(busy(probe2));
    req = new ClearReq();
    req.setRecipient(PHY);
    assertEquals(Performative.AGREE, perf(probe2, req));
    assertFalse(busy(probe2));
    // Neither a good frame nor a bad one is notified after the clear.
    assertNull(probe2.receive(m -> m instanceof RxFrameNtf || m instanceof BadFrameNtf, 3000));
    // after a clear during a recording, node 1's next frames still go one after the other
    assertEquals(Performative.AGREE, perf(probe1, new RecordBasebandSignalReq(PHY, 2048)));
    req = new ClearReq();
    req.setRecipient(PHY);
    assertEquals(Performative.AGREE, perf(probe1, req));
    assertEquals(Performative.AGREE, perf(probe1, frame(1, 2, 0, DATA)));
    assertEquals(Performative.AGREE, perf(probe1, frame(1, 2, 0, DATA)));
    long t1 = ((TxFrameNtf)probe1.receive(TxFrameNtf.class, 2000)).getTxTime();
    long t2 = ((TxFrameNtf)probe1.receive(TxFrameNtf.class, 5000)).getTxTime();
    // Transmit times are in microseconds, so 2000000 means the second frame starts at least one 2
    // s frame after the first.
    assertTrue(t2-t1+" us", t2-t1 >= 2000000);
  }

  @Test
  public void channelParameters() {
    PhysicalChannelParam[] params = { PhysicalChannelParam.dataRate, PhysicalChannelParam.frameLength,
      PhysicalChannelParam.maxFrameLength, PhysicalChannelParam.frameDuration };
    ParameterRsp rsp0 = Nodes.get(probe1, "phy", 0, params);
    ParameterRsp rsp1 = Nodes.get(probe1, "phy", 1, params);
    // Channel 0 gives data rate, frame length, largest frame length and duration for control
    // frames, with 16-byte frames matching the control limit in refusalsAndErrors.
    assertEquals(Arrays.asList(512, 16, 128, 0.353f), Arrays.asList(rsp0.get(params[0]), rsp0.get(params[1]), rsp0.get(params[2]), rsp0.get(params[3])));
    assertEquals(Arrays.asList(2048, 128, 512, 0.544f), Arrays.asList(rsp1.get(params[0]), rsp1.get(params[1]), rsp1.get(params[2]), rsp1.get(params[3])));
    // On channel 0, the MTU equals the 16-byte frame length.
    assertEquals(16, Nodes.get(probe1, "phy", 0, DatagramParam.MTU).get(DatagramParam.MTU));
    // a set frame length makes shorter frames; one above the largest is ignored
    assertEquals(64, Nodes.set(probe1, "phy", 1, PhysicalChannelParam.frameLength, 64));
    // A 64-byte frame is shorter than the default 128 bytes, so its duration drops from 0.544 s to
    // 0.294 s.
    assertEquals(0.294f, Nodes.get(probe1, "phy", 1, PhysicalChannelParam.frameDuration).get(PhysicalChannelParam.frameDuration));
    // node 2 no longer decodes node 1's data frames
    probe2.subscribe(PHY);
    assertEquals(Performative.AGREE, perf(probe1, frame(1, 2, 0, DATA)));
    assertNotNull(probe2.receive(BadFrameNtf.class, 5000));
    // 600 is above the largest length of 512, so the set leaves 64 in place and returns it.
    assertEquals(64, Nodes.set(probe1, "phy", 1, PhysicalChannelParam.frameLength, 600));
    // there are two frame types
    ParameterReq req = new ParameterReq(PHY).get(PhysicalChannelParam.dataRate);
    req.setIndex(2);
    // Only indexes 0 and 1 exist, so index 2 is refused.
    assertEquals(Performative.REFUSE, perf(probe1, req));
  }

  @Test
  public void simulatedLink() {
    // Subscribes to the shared datagram topic, not to the link's own topic, which is where the
    // link publishes received datagrams.
    probe2.subscribe(probe2.topic(Topics.DATAGRAM));
    DatagramReq req = datagram(LINK, 2, true);
    assertEquals(Performative.AGREE, perf(probe1, req));
    DatagramNtf ntf = (DatagramNtf)probe2.receive(DatagramNtf.class, 5000);
    assertEquals(Arrays.asList(1, 2, 5), Arrays.asList(ntf.getFrom(), ntf.getTo(), ntf.getProtocol()));
    assertArrayEquals(DATA, ntf.getData());
    // A reliable datagram is confirmed by a delivery notice that answers the original request.
    assertEquals(req.getMessageID(), probe1.receive(DatagramDeliveryNtf.class, 5000).getInReplyTo());
    // After the exchange, each node's link lists the other node as its only peer.
    assertEquals(List.of(2), Nodes.get(probe1, "link", -1, GenericLink.Param.peers).get(GenericLink.Param.peers));
    assertEquals(List.of(1), Nodes.get(probe2, "link", -1, GenericLink.Param.peers).get(GenericLink.Param.peers));
    // without reliability the sender only hears that it went; broadcast is refused
    req = datagram(LINK, 2, null);
    assertEquals(Performative.AGREE, perf(probe1, req));
    assertEquals(req.getMessageID(), probe1.receive(DatagramTransmissionNtf.class, 5000).getInReplyTo());
    assertNotNull(probe2.receive(DatagramNtf.class, 5000));
    // A broadcast to address 0 with no reliability set is still refused, with a RefuseRsp.
    assertTrue(probe1.request(datagram(LINK, 0, null), 5000) instanceof RefuseRsp);
  }

  @Test
  public void baseband() throws Exception {
    // The record length of the monitor is checked against this value later on.
    int maxlen = (Integer)Nodes.get(probe1, "phy", -1, BasebandParam.maxSignalLength).get(BasebandParam.maxSignalLength);
    RecordBasebandSignalReq rec = new RecordBasebandSignalReq(PHY, 1024);
    assertEquals(Performative.AGREE, perf(probe1, rec));
    RxBasebandSignalNtf rx = (RxBasebandSignalNtf)probe1.receive(RxBasebandSignalNtf.class, 5000);
    assertEquals(rec.getMessageID(), rx.getInReplyTo());
    // The recording gives exactly the number of samples asked for and answers the request that
    // asked for it.
    assertEquals(1024, rx.getSignalLength());
    // node 2's monitor records the signal node 1 sends, with no carrier frequency or sampling rate
    Nodes.set(probe2, "bbmon", -1, BasebandSignalMonitorParam.enable, true);
    TxBasebandSignalReq tx = new TxBasebandSignalReq(PHY);
    tx.setPreamble(1);
    // The signal holds 200 samples, far fewer than the record the monitor writes.
    tx.setSignal(new float[200]);
    assertEquals(Performative.AGREE, perf(probe1, tx));
    File file = new File(dir, "bbmon-node2.txt");
    // a record ends with a blank line
    for (int i = 0; i < 100 && !Files.readString(file.toPath()).endsWith("\n\n"); i++)
      Thread.sleep(100);
    List<String> lines = Files.readAllLines(file.toPath());
    // The first line of a record is a number, a bar, and the notification.
    assertTrue(lines.get(0), lines.get(0).matches("\\d+\\|RxBasebandSignalNtf.*"));
    // The second line is Base64 and decodes to 8 bytes for each of maxSignalLength samples, not to
    // 200 samples.
    assertEquals(4*2*maxlen, Base64.getDecoder().decode(lines.get(1)).length);
    // Node 1's monitor was never enabled, so its file stays empty.
    assertEquals(0, new File(dir, "bbmon-node1.txt").length());
  }

  @Test
  public void trace() throws Exception {
    probe2.subscribe(PHY);
    assertEquals(Performative.AGREE, perf(probe1, frame(1, 2, 0, DATA)));
    assertNotNull(probe2.receive(RxFrameNtf.class, 5000));
    File file = new File(dir, "trace.nam");
    // the modem traces the reception just after it notifies it
    for (int i = 0; i < 20 && !traced(Files.readAllLines(file.toPath()), "r"); i++)
      Thread.sleep(100);
    // Shutting down first completes the trace, including the STATS summary line checked below.
    sim.shutdown();
    List<String> lines = Files.readAllLines(file.toPath());
    for (String event: new String[] { "+", "-", "r" })
      assertTrue(event, traced(lines, event));
    // The summary counts one each of q, t and r and zero for d, for the one frame sent.
    assertTrue(lines.stream().anyMatch(s -> s.startsWith("# STATS: q=1, t=1, r=1, d=0,")));
  }

  private static boolean traced(List<String> lines, String event) {
    // Matches a trace line for one event kind that goes from node 1 to node 2.
    return lines.stream().anyMatch(s -> s.startsWith(event+" -t ") && s.contains(" -s 1 -d 2 "));
  }
}
