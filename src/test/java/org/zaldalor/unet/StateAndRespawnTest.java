/*
 * Tests the state manager and the abnormal termination manager of node 1 in a fresh simulator,
 * through a probe agent. saveState publishes parameter changes and checks the Groovy lines written
 * to saved.groovy in the working directory. respawn kills a Fragile agent with a DatagramReq,
 * checks that a new instance takes its place, and then checks that none does once its death is set
 * to be ignored.
 */
package org.zaldalor.unet;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Container;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.nodeinfo.NodeInfoParam;
import org.zaldalor.unet.sim.Simulator;
import org.zaldalor.unet.state.SaveStateReq;

/**
 * The state manager of a node saves the persistent parameter changes it hears, as Groovy lines in
 * the working directory; its abnormal termination manager respawns an agent whose behaviour threw,
 * unless told to ignore its death.
 */
public class StateAndRespawnTest {

  /** Agrees to plain requests; a datagram request kills it. */
  public static class Fragile extends UnetAgent {
    /**
     * Any DatagramReq throws, which ends the agent abnormally; other requests get AGREE.
     */
    @Override
    protected Message processRequest(Message msg) {
      if (msg instanceof DatagramReq) throw new IllegalStateException("fragile");
      return new Message(msg, Performative.AGREE);
    }
  }

  private static final Path SAVED = Paths.get("saved.groovy");
  private static final AgentID FRAGILE = new AgentID("fragile");

  private Simulator sim;
  private Container node;
  private Agent probe;

  @Before
  public void start() {
    sim = Nodes.simulator();
    sim.getPlatform().start();
    node = sim.getNode(1);
    probe = Nodes.probe(node);
  }

  @After
  public void stop() throws Exception {
    sim.shutdown();
    // The saved file sits in the working directory, so it is removed after each test.
    Files.deleteIfExists(SAVED);
  }

  private Performative save(String name, Parameter... ignore) {
    SaveStateReq req = new SaveStateReq();
    req.setRecipient(new AgentID("state"));
    req.setStateName(name);
    req.setIgnoreParameters(Arrays.asList(ignore));
    return probe.request(req, 5000).getPerformative();
  }

  /**
   * The ParamChangeNtf is sent as if from the probe, so the probe's name becomes the agent name in
   * the saved line.
   */
  private void publish(int index, Parameter p, Object v, boolean readOnly) {
    ParamChangeNtf ntf = new ParamChangeNtf(probe.topic(Topics.PARAMCHANGE));
    ntf.setIndex(index);
    ntf.set(p, v, readOnly);
    probe.send(ntf);
  }

  @Test
  public void saveState() throws Exception {
    Nodes.set(probe, "node", -1, NodeInfoParam.location, new double[] { 5, 6, -20 });
    publish(2, NodeInfoParam.nodeName, "alpha-2", false);
    // A read-only change that must not appear in the saved state.
    publish(-1, NodeInfoParam.time, 7L, true);
    assertEquals(Performative.AGREE, save("saved"));
    List<String> lines = Files.readAllLines(SAVED);
    assertTrue(lines.toString(), lines.contains("node.location = [5.0, 6.0, -20.0]"));
    assertTrue(lines.toString(), lines.contains(probe.getName()+"[2].nodeName = 'alpha-2'"));
    assertEquals("a read-only value is not state", 2, lines.size());
    // Ignoring location leaves only the nodeName line in the file.
    assertEquals(Performative.AGREE, save("saved", NodeInfoParam.location));
    assertEquals(List.of(probe.getName()+"[2].nodeName = 'alpha-2'"), Files.readAllLines(SAVED));
    // Saving again without ignoring anything brings back both lines, so the ignored value was
    // still kept.
    assertEquals(Performative.AGREE, save("saved"));
    assertEquals(lines, Files.readAllLines(SAVED));
    // A name that leads out of the directory gets FAILURE, and no file is written there.
    assertEquals(Performative.FAILURE, save("../x"));
    assertFalse(Files.exists(Paths.get("../x.groovy")));
  }

  private Agent kill(Agent fragile) throws InterruptedException {
    DatagramReq req = new DatagramReq();
    req.setRecipient(FRAGILE);
    probe.send(req);
    // Polls for up to 10 s until the container no longer holds this same instance under the name.
    for (int i = 0; i < 100 && node.getAgent(FRAGILE) == fragile; i++)
      Thread.sleep(100);
    return node.getAgent(FRAGILE);
  }

  @Test
  public void respawn() throws Exception {
    AbnormalTerminationManager atm = (AbnormalTerminationManager)node.getAgent(new AgentID("atm"));
    // The 500 ms respawn delay keeps the wait short.
    atm.setRespawnDelay(500);
    node.add("fragile", new Fragile());
    Agent first = node.getAgent(FRAGILE);
    assertEquals(Performative.AGREE, probe.request(new Message(FRAGILE, Performative.REQUEST), 5000).getPerformative());
    Agent second = kill(first);
    for (int i = 0; i < 100 && (second == null || second == first); i++) {
      Thread.sleep(100);
      second = node.getAgent(FRAGILE);
    }
    assertTrue(second instanceof Fragile && second != first);
    assertEquals(Performative.AGREE, probe.request(new Message(FRAGILE, Performative.REQUEST), 5000).getPerformative());
    // With IGNORE set, the killed agent stays gone even after 1500 ms, well past the respawn
    // delay.
    atm.setTerminationHandling("fragile", AbnormalTerminationManager.IGNORE);
    assertNull(kill(second));
    Thread.sleep(1500);
    assertNull(node.getAgent(FRAGILE));
  }
}
