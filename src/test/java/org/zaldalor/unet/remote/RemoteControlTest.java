package org.zaldalor.unet.remote;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.fjage.shell.ShellExecReq;
import org.zaldalor.unet.DatagramNtf;
import org.zaldalor.unet.DatagramParam;
import org.zaldalor.unet.Nodes;
import org.zaldalor.unet.api.UnetSocket;
import org.zaldalor.unet.bb.BasebandParam;
import org.zaldalor.unet.mac.maca.MacaParam;
import org.zaldalor.unet.nodeinfo.NodeInfoParam;
import org.zaldalor.unet.phy.RangeParam;
import org.zaldalor.unet.sim.Simulator;

/**
 * Remote control between the start's two nodes over their UDP links: texts, parameters, files,
 * commands and scripts run by the shells, requests that the transport or the codec does not take,
 * requests that get no answer, and a reply in several datagrams.
 */
public class RemoteControlTest {

  private static final AgentID REMOTE = new AgentID("remote");
  private static final AgentID NODE = new AgentID("node");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Simulator sim;
  private Agent p1, p2;

  @Before
  public void start() {
    sim = Nodes.simulator();
    sim.getPlatform().start();
    p1 = Nodes.probe(sim.getNode(1));
    p2 = Nodes.probe(sim.getNode(2));
    for (Agent p: new Agent[] { p1, p2 }) {
      p.subscribe(REMOTE);
      // answered once the remote agent has started and hears the link
      assertEquals(new AgentID("udplink"), Nodes.get(p, "remote", -1, RemoteParam.transport).get(RemoteParam.transport));
    }
  }

  @After
  public void stop() {
    // Stops the platform after every test, so each test starts from a fresh simulator.
    sim.getPlatform().shutdown();
  }

  /**
   * No reply within 10 s gives null, so the assertEquals fails and nothing throws.
   */
  private Performative request(Message req) {
    req.setRecipient(REMOTE);
    Message rsp = p1.request(req, 10000);
    return rsp == null ? null : rsp.getPerformative();
  }

  private static RemoteTextReq text(int to, String s) {
    RemoteTextReq req = new RemoteTextReq();
    req.setTo(to);
    req.setText(s);
    return req;
  }

  private static RemoteGetParamReq get(String agent, int index, Parameter... params) {
    RemoteGetParamReq req = new RemoteGetParamReq();
    req.setTo(2);
    req.setRemoteAgentID(new AgentID(agent));
    req.setIndex(index);
    for (Parameter p: params)
      req.get(p);
    return req;
  }

  private static RemoteSetParamReq set(String agent, boolean ack, Parameter p, Object v) {
    RemoteSetParamReq req = new RemoteSetParamReq();
    req.setTo(2);
    req.setRemoteAgentID(new AgentID(agent));
    // Only with an ack asked does node 2 answer with a RemoteParamNtf.
    req.setAckReq(ack);
    req.set(p, v);
    return req;
  }

  private static RemoteScriptReq script(String name, Integer... args) {
    RemoteScriptReq req = new RemoteScriptReq();
    req.setTo(2);
    req.setScriptName(name);
    req.setArgs(Arrays.asList(args));
    return req;
  }

  @Test
  public void text() {
    assertEquals(Performative.AGREE, request(text(2, "hello")));
    RemoteTextNtf ntf = (RemoteTextNtf)p2.receive(RemoteTextNtf.class, 10000);
    assertEquals(1, ntf.getFrom());
    assertEquals("hello", ntf.getText());
    // the link's delivery notice of the reliable datagram comes out as the remote agent's progress
    RemoteProgressNtf progress = (RemoteProgressNtf)p1.receive(RemoteProgressNtf.class, 10000);
    // The progress text begins with the delivery notice's class name.
    assertTrue(progress.getText().startsWith("DatagramDeliveryNtf"));
  }

  /**
   * Several 10 s waits follow one after the other.
   */
  @Test(timeout = 60000)
  public void parameters() {
    RemoteGetParamReq get = new RemoteGetParamReq();
    get.setTo(2);
    get.setRemoteAgentID(NODE);
    get.get(NodeInfoParam.address);
    assertEquals(Performative.AGREE, request(get));
    RemoteParamNtf ntf = (RemoteParamNtf)p1.receive(RemoteParamNtf.class, 10000);
    assertEquals(2, ntf.get(NodeInfoParam.address));
    assertEquals(NODE, ntf.getRemoteAgentID());
    // small and large values in exponent form, and the least long, go there and back
    Nodes.set(p2, "node", -1, NodeInfoParam.mobility, true);
    RemoteSetParamReq values = set("node", true, NodeInfoParam.speed, 1.5E-5);
    values.set(NodeInfoParam.diveRate, 2.5E20);
    assertEquals(Performative.AGREE, request(values));
    ntf = (RemoteParamNtf)p1.receive(RemoteParamNtf.class, 10000);
    assertEquals(1.5E-5, ntf.get(NodeInfoParam.speed));
    assertEquals(2.5E20, ntf.get(NodeInfoParam.diveRate));
    values = set("ranging", true, RangeParam.minRange, 1.5E-5f);
    values.set(RangeParam.maxRange, 3.0E10f);
    assertEquals(Performative.AGREE, request(values));
    ntf = (RemoteParamNtf)p1.receive(RemoteParamNtf.class, 10000);
    assertEquals(1.5E-5f, ntf.get(RangeParam.minRange));
    assertEquals(3.0E10f, ntf.get(RangeParam.maxRange));
    // Long.MIN_VALUE is the one long whose negation overflows.
    assertEquals(Performative.AGREE, request(set("mac", true, MacaParam.ackTTL, Long.MIN_VALUE)));
    ntf = (RemoteParamNtf)p1.receive(RemoteParamNtf.class, 10000);
    assertEquals(Long.MIN_VALUE, ntf.get(MacaParam.ackTTL));
    // a set without an ack is only done, one with an ack is answered
    for (String name: new String[] { "quiet", "far" }) {
      RemoteSetParamReq set = new RemoteSetParamReq();
      set.setTo(2);
      set.setRemoteAgentID(NODE);
      // Only "far" asks for an ack.
      set.setAckReq(name.equals("far"));
      set.set(NodeInfoParam.nodeName, name);
      assertEquals(Performative.AGREE, request(set));
    }
    ntf = (RemoteParamNtf)p1.receive(RemoteParamNtf.class, 10000);
    // Both sets were done in order, since the name ends as "far".
    assertEquals("far", ntf.get(NodeInfoParam.nodeName));
    assertEquals("far", Nodes.get(p2, "node", -1, NodeInfoParam.nodeName).get(NodeInfoParam.nodeName));
    // The quiet set brings no second notice.
    assertNull(p1.receive(RemoteParamNtf.class, 1000));
  }

  @Test
  public void files() throws Exception {
    // The temporary folder goes away after the test.
    File f = new File(tmp.getRoot(), "put.bin");
    RemoteFilePutReq put = new RemoteFilePutReq();
    put.setTo(2);
    put.setFilename(f.getPath());
    put.setData(new byte[] { 1, 2, 3 });
    assertEquals(Performative.AGREE, request(put));
    RemoteFileNtf ntf = (RemoteFileNtf)p2.receive(RemoteFileNtf.class, 10000);
    assertEquals(1, ntf.getFrom());
    assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(f.toPath()));
    // New content, so the get shows the file as it is now and not the bytes that were put.
    Files.write(f.toPath(), new byte[] { 7, 8 });
    RemoteFileGetReq get = new RemoteFileGetReq();
    get.setTo(2);
    get.setFilename(f.getPath());
    assertEquals(Performative.AGREE, request(get));
    ntf = (RemoteFileNtf)p1.receive(RemoteFileNtf.class, 10000);
    assertEquals(2, ntf.getFrom());
    assertEquals(f.getPath(), ntf.getFilename());
    assertArrayEquals(new byte[] { 7, 8 }, ntf.getData());
  }

  @Test
  public void commandsAndScripts() throws Exception {
    // '@' runs a statement in node 2's shell, and the ack comes back
    assertEquals(Performative.AGREE, request(script("@x = 6")));
    assertNotNull(p1.receive(RemoteScriptNtf.class, 10000));
    // '#' tells node 1 the value of an expression
    RemoteScriptReq req = script("#x*7");
    req.setAckReq(false);
    assertEquals(Performative.AGREE, request(req));
    RemoteTextNtf ntf = (RemoteTextNtf)p1.receive(RemoteTextNtf.class, 10000);
    assertEquals(2, ntf.getFrom());
    assertEquals("42", ntf.getText());
    assertNull(p1.receive(RemoteScriptNtf.class, 0));  // no ack asked: node 2 sends it before running
    // a named script of the scripts directory gets the arguments and the sender's address
    Files.write(new File(tmp.getRoot(), "greet.groovy").toPath(), "tell 1, args.join(' ')".getBytes());
    // Node 2 looks for scripts in the temporary folder.
    Nodes.set(p2, "remote", -1, RemoteParam.scripts, tmp.getRoot().getPath());
    assertEquals(Performative.AGREE, request(script("greet", 5, 9)));
    ntf = (RemoteTextNtf)p1.receive(RemoteTextNtf.class, 10000);
    // The arguments 5 and 9, then the sender's address 1.
    assertEquals("5 9 1", ntf.getText());
  }

  @Test
  public void refused() {
    // the link takes no reliable broadcast, and parameters of a class the remote agent does not
    // know cannot be encoded
    assertEquals(Performative.FAILURE, request(text(0, "all")));
    RemoteGetParamReq get = new RemoteGetParamReq();
    get.setTo(2);
    get.setRemoteAgentID(NODE);
    get.get(BasebandParam.basebandRate);
    assertEquals(Performative.FAILURE, request(get));
    // nor a list of more than 15 numbers, or a string of more than 63 characters
    Integer[] args = IntStream.rangeClosed(1, 16).boxed().toArray(Integer[]::new);
    assertEquals(Performative.FAILURE, request(script("greet", args)));
    RemoteFileGetReq file = new RemoteFileGetReq();
    file.setTo(2);
    // The file name alone is over 63 characters.
    file.setFilename(new File(tmp.getRoot(), "a-file-name-that-takes-more-than-sixty-three-characters.txt").getPath());
    assertEquals(Performative.FAILURE, request(file));
  }

  @Test
  public void unanswered() throws Exception {
    // node 2 has lost its ranging agent, and its node agent has no parameters at index 3: the
    // requests get no answer, and node 2's remote agent goes on
    Agent remote2 = sim.getNode(2).getAgent(REMOTE);
    AgentID ranging = new AgentID("ranging");
    sim.getNode(2).getAgent(ranging).stop();
    // Polls for up to 100 x 50 ms = 5 s until the agent is gone.
    for (int i = 0; i < 100 && sim.getNode(2).getAgent(ranging) != null; i++)
      Thread.sleep(50);
    // AGREE only says node 1's remote agent took the request; no answer comes back for any of
    // these four.
    assertEquals(Performative.AGREE, request(set("ranging", false, RangeParam.maxRange, 500f)));
    assertEquals(Performative.AGREE, request(set("ranging", true, RangeParam.maxRange, 500f)));
    assertEquals(Performative.AGREE, request(get("ranging", -1, RangeParam.maxRange)));
    assertEquals(Performative.AGREE, request(get("node", 3, NodeInfoParam.address)));
    // A valid get is still answered, so node 2's remote agent is still running.
    assertEquals(Performative.AGREE, request(get("node", -1, NodeInfoParam.address)));
    RemoteParamNtf ntf = (RemoteParamNtf)p1.receive(RemoteParamNtf.class, 10000);
    assertEquals(2, ntf.get(NodeInfoParam.address));
    // It is the same agent, not one started again.
    assertSame(remote2, sim.getNode(2).getAgent(REMOTE));
  }

  @Test
  public void fragments() {
    // over link, with node 2's MTU taking one parameter of the reply at a time
    for (Agent p: new Agent[] { p1, p2 })
      Nodes.set(p, "remote", -1, RemoteParam.transport, new AgentID("link"));
    // Only node 2, which sends the reply, gets the small MTU.
    Nodes.set(p2, "link", -1, DatagramParam.MTU, 9);
    assertEquals(Performative.AGREE, request(get("node", -1, NodeInfoParam.address, NodeInfoParam.mobility)));
    Map<Parameter, Object> values = new HashMap<>();
    for (int i = 0; i < 2; i++) {
      RemoteParamNtf ntf = (RemoteParamNtf)p1.receive(RemoteParamNtf.class, 10000);
      assertNotNull(ntf);
      // One parameter per notice. They are gathered in a map because their order is not fixed.
      assertEquals(1, ntf.parameters().size());
      for (Parameter p: ntf.parameters())
        values.put(p, ntf.get(p));
    }
    assertEquals(2, values.get(NodeInfoParam.address));
    assertEquals(false, values.get(NodeInfoParam.mobility));
  }

  @Test
  public void socketFromShellScript() throws Exception {
    try (UnetSocket rx = new UnetSocket(sim.getNode(2))) {
      // This is the protocol that the shell command sends to.
      rx.bind(32);
      rx.setTimeout(10000);
      // Runs in node 1's shell, so the datagram comes from node 1.
      String cmd = "new org.zaldalor.unet.api.UnetSocket(this).withCloseable { it.send([4, 2] as byte[], 2, 32) }";
      assertEquals(Performative.AGREE, p1.request(new ShellExecReq(new AgentID("shell"), cmd), 10000).getPerformative());
      DatagramNtf ntf = rx.receive();
      assertEquals(1, ntf.getFrom());
      assertArrayEquals(new byte[] { 4, 2 }, ntf.getData());
    }
  }
}
