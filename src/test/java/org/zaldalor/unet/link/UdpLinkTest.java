package org.zaldalor.unet.link;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.param.ParameterReq;
import org.zaldalor.fjage.param.ParameterRsp;
import org.zaldalor.unet.DatagramDeliveryNtf;
import org.zaldalor.unet.DatagramFailureNtf;
import org.zaldalor.unet.DatagramNtf;
import org.zaldalor.unet.DatagramReq;
import org.zaldalor.unet.DatagramTransmissionNtf;
import org.zaldalor.unet.Nodes;
import org.zaldalor.unet.OutputPDU;
import org.zaldalor.unet.RefuseRsp;
import org.zaldalor.unet.Topics;
import org.zaldalor.unet.sim.Simulator;

/**
 * UdpLink in the start's two nodes: datagrams between them over UDP on this machine.
 */
public class UdpLinkTest {

  private static final AgentID LINK = new AgentID("udplink");

  private Simulator sim;
  private Agent probe1, probe2;

  @Before
  public void start() {
    sim = Nodes.simulator();
    sim.getPlatform().start();
    probe1 = Nodes.probe(sim.getNode(1));
    probe2 = Nodes.probe(sim.getNode(2));
    // Node 2's link publishes received datagrams on the DATAGRAM topic.
    probe2.subscribe(probe2.topic(Topics.DATAGRAM));
  }

  @After
  public void stop() {
    sim.shutdown();
  }

  /** Sends a datagram request to node 1's link and checks that it is agreed. */
  private DatagramReq send(int to, int protocol, byte[] data, Boolean reliability) {
    DatagramReq req = req(to, protocol, data, reliability);
    // AGREE only means that the link accepted the request, not that it delivered it.
    assertEquals(Performative.AGREE, probe1.request(req, 5000).getPerformative());
    return req;
  }

  /**
   * Builds a datagram request to node 1's link; a null reliability leaves the choice to the link.
   */
  private static DatagramReq req(int to, int protocol, byte[] data, Boolean reliability) {
    DatagramReq req = new DatagramReq();
    req.setRecipient(LINK);
    req.setTo(to);
    req.setProtocol(protocol);
    req.setData(data);
    req.setReliability(reliability);
    return req;
  }

  /** Takes the next datagram that node 2's link publishes. */
  private DatagramNtf received() {
    return (DatagramNtf)probe2.receive(DatagramNtf.class, 5000);
  }

  /**
   * The UDP port that the link of the probe's node is bound to.
   */
  private static int udpPort(Agent probe) {
    return (Integer)Nodes.get(probe, "udplink", -1, UdpLinkParam.port).get(UdpLinkParam.port);
  }

  /** A UDP port of this machine with no listener. */
  private static int deadPort() throws IOException {
    // The port is free once the socket closes, so nothing listens there.
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  @Test
  public void unreliableDatagram() {
    byte[] data = { 1, 2, 3, -4 };
    DatagramReq req = send(2, 32, data, false);
    DatagramNtf ntf = received();
    assertEquals(1, ntf.getFrom());
    assertEquals(2, ntf.getTo());
    assertEquals(32, ntf.getProtocol());
    assertArrayEquals(data, ntf.getData());
    // An unreliable send ends with a transmission notice that refers back to the request.
    assertEquals(req.getMessageID(), probe1.receive(DatagramTransmissionNtf.class, 5000).getInReplyTo());
  }

  @Test
  public void reliableDatagram() throws IOException {
    // LinkStatusNtf comes on the link's own topic.
    probe1.subscribe(probe1.topic(LINK));
    DatagramReq req = send(2, 5, new byte[] { 9 }, true);
    // A reliable send is confirmed by a delivery notice, and the peer is then reported up.
    assertEquals(req.getMessageID(), probe1.receive(DatagramDeliveryNtf.class, 5000).getInReplyTo());
    LinkStatusNtf up = (LinkStatusNtf)probe1.receive(LinkStatusNtf.class, 5000);
    assertEquals(2, up.getTo());
    assertTrue(up.isUp());
    // reliability left to the link: to a node it is acknowledged, yet told as a transmission
    req = send(2, 5, new byte[] { 8 }, null);
    assertEquals(req.getMessageID(), probe1.receive(DatagramTransmissionNtf.class, 5000).getInReplyTo());
    // No delivery notice follows the transmission notice.
    assertNull(probe1.receive(DatagramDeliveryNtf.class, 0));
    // node 2 moves to a port with no listener: no acknowledgement comes, even after the retries
    Nodes.set(probe1, "udplink", 2, UdpLinkNodeParam.port, deadPort());
    req = send(2, 5, new byte[] { 7 }, true);
    // 10 s covers every retry before the failure.
    assertEquals(req.getMessageID(), probe1.receive(DatagramFailureNtf.class, 10000).getInReplyTo());
    // After the failure, the peer is reported down.
    LinkStatusNtf down = (LinkStatusNtf)probe1.receive(LinkStatusNtf.class, 5000);
    assertEquals(2, down.getTo());
    assertFalse(down.isUp());
  }

  @Test
  public void largeDatagrams() {
    Random rnd = new Random(1);
    // 5000 bytes take one length word and 4 fragments; 40000 bytes take two length words
    for (int len: new int[] { 5000, 40000 }) {
      byte[] data = new byte[len];
      rnd.nextBytes(data);
      send(2, 7, data, false);
      DatagramNtf ntf = received();
      assertArrayEquals(data, ntf.getData());
      assertEquals(7, ntf.getProtocol());
    }
    // No extra datagram turns up from the fragments.
    assertNull(probe2.receive(DatagramNtf.class, 500));
  }

  @Test
  public void broadcastAndRefusals() {
    // A reliable broadcast is refused.
    Message rsp = probe1.request(req(0, 1, new byte[] { 1 }, true), 5000);
    assertTrue(rsp instanceof RefuseRsp);
    // Protocols 64 and -1 are refused, while 63 is accepted below.
    assertTrue(probe1.request(req(2, 64, new byte[] { 1 }, null), 5000) instanceof RefuseRsp);
    assertTrue(probe1.request(req(2, -1, new byte[] { 1 }, null), 5000) instanceof RefuseRsp);
    // a broadcast is unreliable by default, and reaches the peer node on localhost
    send(0, 63, new byte[] { 2 }, null);
    DatagramNtf ntf = received();
    assertEquals(0, ntf.getTo());
    assertEquals(63, ntf.getProtocol());
    assertNotNull(probe1.receive(DatagramTransmissionNtf.class, 5000));
  }

  @Test
  public void peerParameters() {
    int port2 = udpPort(probe2);
    ParameterRsp rsp = Nodes.get(probe1, "udplink", 2, UdpLinkNodeParam.address, UdpLinkNodeParam.port);
    assertEquals("localhost", rsp.get(UdpLinkNodeParam.address));
    assertEquals(port2, rsp.get(UdpLinkNodeParam.port));
    // An address given as "host:port" is split: the address keeps the host, and the port becomes
    // the peer's port.
    assertEquals("localhost", Nodes.set(probe1, "udplink", 3, UdpLinkNodeParam.address, "localhost:4000"));
    assertEquals(4000, Nodes.get(probe1, "udplink", 3, UdpLinkNodeParam.port).get(UdpLinkNodeParam.port));
    int port1 = udpPort(probe1);
    assertEquals(4001, Nodes.set(probe1, "udplink", 3, UdpLinkNodeParam.port, 4001));
    // the peer's port is set, not the link's own, which is fixed once it runs
    assertEquals(port1, udpPort(probe1));
    // The link's own port does not change while it runs: set returns the port in use.
    assertEquals(port1, Nodes.set(probe1, "udplink", -1, UdpLinkParam.port, 4002));
    // a node with no port yet, and node 0, which is no peer
    assertEquals(0, Nodes.set(probe1, "udplink", 4, UdpLinkNodeParam.port, 4003));
    ParameterReq req = new ParameterReq(LINK).get(UdpLinkNodeParam.address);
    req.setIndex(0);
    // Index 0 is refused.
    assertEquals(Performative.REFUSE, probe1.request(req, 5000).getPerformative());
  }

  @Test
  public void duplicates() throws IOException {
    // datagrams sent back to back each get their own sequence number
    for (int i = 0; i < 5; i++) probe1.send(req(2, i, new byte[] { (byte)i }, false));
    // Distinct sequence numbers mean none of the five is dropped as a duplicate.
    for (int i = 0; i < 5; i++) assertNotNull("datagram "+i, received());
    // the same datagram (node 1, sequence number 77) twice is delivered once
    OutputPDU pdu = new OutputPDU(20);
    pdu.write16(1);
    pdu.write16(2);
    pdu.write8(0);
    pdu.write8(9);
    pdu.write16(77);
    pdu.write16(3);
    pdu.write16(3);
    pdu.write(new byte[] { 1, 2, 3 });
    byte[] b = pdu.toByteArray();
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      for (int i = 0; i < 2; i++)
        s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), udpPort(probe2)));
    }
    assertEquals(9, received().getProtocol());
    // The second copy is dropped.
    assertNull(probe2.receive(DatagramNtf.class, 1000));
  }

  @Test
  public void unknownBroadcastAddress() {
    List<String> log = new ArrayList<>();
    Handler h = new Handler() {
      public void publish(LogRecord r) {
        // Only warnings and above are recorded.
        if (r.getLevel().intValue() >= Level.WARNING.intValue()) synchronized (log) { log.add(r.getMessage()); }
      }
      public void flush() {}
      public void close() {}
    };
    // The handler sits on the UdpLink class logger, so it sees that logger's warnings.
    Logger.getLogger(UdpLink.class.getName()).addHandler(h);
    // a link that does not advertise looks up no broadcast address, so it has none to tell
    UdpLink link = new UdpLink();
    // Advertising is off, so no broadcast address is looked up.
    link.setAdvertise(0);
    // A free port of its own keeps this link clear of the udplink port already in use.
    link.setPort(Nodes.freePorts()[0]);
    sim.getNode(1).add("udplink2", link);
    ParameterRsp rsp = Nodes.get(probe1, "udplink2", -1, UdpLinkParam.broadcastAddress, UdpLinkParam.advertise);
    Logger.getLogger(UdpLink.class.getName()).removeHandler(h);
    assertNull(rsp.get(UdpLinkParam.broadcastAddress));
    assertEquals(0, rsp.get(UdpLinkParam.advertise));
    synchronized (log) {
      // No warning was logged.
      assertEquals(List.of(), log);
    }
  }
}
