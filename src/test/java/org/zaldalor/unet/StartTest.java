/*
 * Each test builds a fresh two-node simulator on free ports through Nodes.simulator, starts its
 * platform, and adds a probe agent to node 1's container. The probe sends parameter, capability
 * and address requests and waits for the replies and notifications queued to it. The After step
 * shuts the simulator down. startRunsUntilStopped swaps in a second simulator, and addressFromName
 * builds its own platform.
 */
package org.zaldalor.unet;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Container;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.Platform;
import org.zaldalor.fjage.param.ParameterRsp;
import org.zaldalor.unet.addr.AddressResolution;
import org.zaldalor.unet.addr.AddressResolutionReq;
import org.zaldalor.unet.addr.AddressResolutionRsp;
import org.zaldalor.unet.bb.BasebandCapability;
import org.zaldalor.unet.nodeinfo.NodeInfo;
import org.zaldalor.unet.nodeinfo.NodeInfoParam;
import org.zaldalor.unet.sim.Simulator;

/**
 * The start, and what every agent rests on: parameters, capabilities, node names and addresses,
 * requests that are not understood, and agents that die.
 */
public class StartTest {

  private Simulator sim;
  private Agent probe;

  @Before
  public void start() {
    sim = Nodes.simulator();
    // The platform is started directly, not through sim.run(), because run() blocks for as long as
    // the platform runs.
    sim.getPlatform().start();
    probe = Nodes.probe(sim.getNode(1));
  }

  @After
  public void stop() {
    sim.shutdown();
  }

  @Test
  public void startRunsUntilStopped() throws Exception {
    // The simulator from start() is shut down first, so only the one built below runs while the
    // log is captured.
    sim.shutdown();
    List<String> log = new ArrayList<>();
    Handler h = new Handler() {
      public void publish(LogRecord r) { synchronized (log) { log.add(r.getMessage()); } }
      public void flush() {}
      public void close() {}
    };
    // A handler on the root logger receives records from every logger, including the node agents'
    // start-up messages.
    Logger.getLogger("").addHandler(h);
    sim = Nodes.simulator();
    // run() loops, sleeping 1000 ms, while the platform runs, so it needs its own thread; an
    // interrupt just ends that thread.
    Thread t = new Thread(() -> { try { sim.run(); } catch (InterruptedException ex) {} });
    t.start();
    // The nodes get 1500 ms to start and log their names before the checks.
    Thread.sleep(1500);
    Logger.getLogger("").removeHandler(h);
    assertTrue(t.isAlive());
    synchronized (log) {
      assertTrue(log.contains("Node name is 1, address is 1"));
      assertTrue(log.contains("Node name is 2, address is 2"));
    }
    sim.shutdown();
    // run() checks isRunning once a second, so a 3000 ms join leaves room for it to notice the
    // shutdown.
    t.join(3000);
    assertFalse(t.isAlive());
  }

  @Test
  public void parameters() {
    // The probe subscribes before the location is set, so the notification that the set causes
    // reaches it.
    probe.subscribe(probe.topic(Topics.PARAMCHANGE));
    ParameterRsp rsp = Nodes.get(probe, "node", -1, NodeInfoParam.address, NodeInfoParam.nodeName, NodeInfoParam.location);
    assertEquals(1, rsp.get(NodeInfoParam.address));
    assertEquals("1", rsp.get(NodeInfoParam.nodeName));
    // A tolerance of 0 needs an exact match with node 1's location in the simulator's table, (0,
    // 0, -10).
    assertArrayEquals(new double[] { 0, 0, -10 }, (double[])rsp.get(NodeInfoParam.location), 0);
    double[] loc = { 5, 6, -20 };
    assertArrayEquals(loc, (double[])Nodes.set(probe, "node", -1, NodeInfoParam.location, loc), 0);
    assertArrayEquals(loc, (double[])Nodes.get(probe, "node", -1, NodeInfoParam.location).get(NodeInfoParam.location), 0);
    ParamChangeNtf ntf = (ParamChangeNtf)probe.receive(ParamChangeNtf.class, 2000);
    assertArrayEquals(loc, (double[])ntf.getParamValues().get(NodeInfoParam.location), 0);
    assertTrue(ntf.isPersistent());
    // time has no setter: it stays the clock
    long t = (Long)Nodes.set(probe, "node", -1, NodeInfoParam.time, 5L);
    // The value read back is checked against the wall clock to within 1000 ms, not against the 5
    // that was sent.
    assertTrue(Math.abs(t-System.currentTimeMillis()) < 1000);
  }

  @Test
  public void capabilities() {
    // The agent is added while the platform runs, and its setup registers one capability.
    sim.getNode(1).add("bb", new UnetAgent() {
      @Override
      protected void setup() {
        addCapability(BasebandCapability.TIMED_BBTX);
      }
    });
    AgentID bb = new AgentID("bb");
    assertEquals(Performative.CONFIRM, probe.request(new CapabilityReq(bb, BasebandCapability.TIMED_BBTX), 2000).getPerformative());
    assertEquals(Performative.DISCONFIRM, probe.request(new CapabilityReq(bb, BasebandCapability.TIMED_BBREC), 2000).getPerformative());
    // A null capability asks for the whole list, which here holds only TIMED_BBTX.
    Message rsp = probe.request(new CapabilityReq(bb, null), 2000);
    assertArrayEquals(new Capability[] { BasebandCapability.TIMED_BBTX }, ((CapabilityListRsp)rsp).getCapabilities());
  }

  @Test
  public void addressFromName() {
    // This test uses a separate platform with a node named "B", so the address must come from the
    // name; the test only checks that it lies between 1 and 255.
    Platform platform = new Platform();
    Container c = new Container(platform, "b");
    c.add("node", new NodeInfo("B"));
    c.add("arp", new AddressResolution());
    platform.start();
    try {
      Agent p = Nodes.probe(c);
      int addr = (Integer)Nodes.get(p, "node", -1, NodeInfoParam.address).get(NodeInfoParam.address);
      assertTrue(addr > 0 && addr < 256);
      AgentID arp = new AgentID("arp");
      AddressResolutionReq req = new AddressResolutionReq("B");
      req.setRecipient(arp);
      assertEquals(addr, ((AddressResolutionRsp)p.request(req, 2000)).getAddress());
      // A numeric name resolves to that number, 42.
      req = new AddressResolutionReq("42");
      req.setRecipient(arp);
      assertEquals(42, ((AddressResolutionRsp)p.request(req, 2000)).getAddress());
      // A null name is refused rather than resolved.
      req = new AddressResolutionReq(null);
      req.setRecipient(arp);
      assertTrue(p.request(req, 2000) instanceof RefuseRsp);
    } finally {
      platform.shutdown();
    }
  }

  @Test
  public void mobility() throws Exception {
    // At speed 2 and heading 90, x should grow by about 2 in the one-second sleep, with a
    // tolerance of 0.2 for timing, while y stays 0.
    Nodes.set(probe, "node", -1, NodeInfoParam.speed, 2);
    Nodes.set(probe, "node", -1, NodeInfoParam.mobility, true);
    Nodes.set(probe, "node", -1, NodeInfoParam.heading, 90);
    double x0 = ((double[])Nodes.get(probe, "node", -1, NodeInfoParam.location).get(NodeInfoParam.location))[0];
    Thread.sleep(1000);
    double[] loc = (double[])Nodes.get(probe, "node", -1, NodeInfoParam.location).get(NodeInfoParam.location);
    assertEquals(2.0, loc[0]-x0, 0.2);
    assertEquals(0.0, loc[1], 0.1);
    // Once mobility is off, the location should stay within 0.2 of the last reading.
    Nodes.set(probe, "node", -1, NodeInfoParam.mobility, false);
    assertEquals(loc[0], ((double[])Nodes.get(probe, "node", -1, NodeInfoParam.location).get(NodeInfoParam.location))[0], 0.2);
  }

  @Test
  public void notUnderstoodAndDeath() throws Exception {
    // A bare REQUEST that is no known request subclass gets NOT_UNDERSTOOD from the node agent.
    assertEquals(Performative.NOT_UNDERSTOOD, probe.request(new Message(new AgentID("node"), Performative.REQUEST), 2000).getPerformative());
    // The probe subscribes before the failing agent is added, so its termination notice is not
    // missed.
    probe.subscribe(probe.topic(Topics.LIFECYCLE));
    sim.getNode(1).add("bad", new UnetAgent() {
      @Override
      protected void startup() {
        throw new IllegalStateException("bad agent");
      }
    });
    AbnormalTerminationNtf ntf = (AbnormalTerminationNtf)probe.receive(AbnormalTerminationNtf.class, 2000);
    assertEquals(new AgentID("bad"), ntf.getAgentID());
    // The container is polled for up to 20 × 100 ms until the dead agent is gone.
    for (int i = 0; i < 20 && sim.getNode(1).getAgent(new AgentID("bad")) != null; i++)
      Thread.sleep(100);
    assertNull(sim.getNode(1).getAgent(new AgentID("bad")));
  }
}
