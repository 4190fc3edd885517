/*
 * Tests UnetSocket against a two-node Simulator that is started fresh before each test and shut
 * down after it. Clients connect in three ways: over TCP to a node's API port, in-process through
 * node 1's container, and over a pseudo-terminal that socat bridges to node 1's TCP port. The
 * first list of free ports given to the Simulator supplies the ports that the TCP tests use to
 * reach nodes 1 and 2.
 */
package org.zaldalor.unet.api;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.unet.DatagramNtf;
import org.zaldalor.unet.Nodes;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.sim.Simulator;

/**
 * UnetSocket clients of the start's nodes: over TCP, in-process and through a serial line.
 */
public class UnetSocketTest {

  private Simulator sim;
  /**
   * API ports of nodes 1 and 2, in the order they were handed to the Simulator.
   */
  private int port1, port2;

  @Before
  public void start() throws IOException {
    int[] ports = Nodes.freePorts();
    port1 = ports[0];
    port2 = ports[1];
    sim = new Simulator(ports, Nodes.freePorts(), Nodes.tempDir());
    // Started here, so every test finds both nodes already running.
    sim.getPlatform().start();
  }

  @After
  public void stop() {
    sim.shutdown();
  }

  /**
   * Shared by the TCP and in-process tests: either way the socket must report node 1's address,
   * resolve the name "2" to address 2 and find NODE_INFO at agent "node".
   */
  private static void checkNode1(UnetSocket sock) {
    assertEquals(1, sock.getLocalAddress());
    assertEquals(Integer.valueOf(2), sock.host("2"));
    assertEquals(new AgentID("node"), sock.agentForService(Services.NODE_INFO));
  }

  @Test
  public void overTcp() throws IOException {
    try (UnetSocket sock = new UnetSocket("localhost", port1)) {
      checkNode1(sock);
    }
  }

  @Test
  public void sendAndReceive() throws IOException {
    try (UnetSocket tx = new UnetSocket("localhost", port1); UnetSocket rx = new UnetSocket("localhost", port2)) {
      // rx binds to protocol 32, so the datagram sent on 33 never reaches it: the first receive
      // yields the protocol 32 data, and the final short receive finds nothing more.
      assertTrue(rx.bind(32));
      rx.setTimeout(5000);
      assertTrue(tx.send(new byte[] { 9, 8 }, 2, 33));
      assertTrue(tx.send(new byte[] { 1, 2, 3 }, 2, 32));
      // the socket sends through link, the first LINK agent: no broadcast, nothing over its MTU
      assertFalse(tx.send(new byte[] { 1 }, 0, 32) || tx.send(new byte[3000], 2, 32));
      DatagramNtf ntf = rx.receive();
      assertEquals(1, ntf.getFrom());
      assertEquals(32, ntf.getProtocol());
      assertArrayEquals(new byte[] { 1, 2, 3 }, ntf.getData());
      rx.setTimeout(500);
      assertNull(rx.receive());
    }
  }

  @Test
  public void inProcess() {
    try (UnetSocket sock = new UnetSocket(sim.getNode(1))) {
      checkNode1(sock);
    }
  }

  @Test
  public void receiveTimeoutCancelAndClose() throws Exception {
    // Not in try-with-resources, because the test checks how the socket behaves after close.
    UnetSocket sock = new UnetSocket("localhost", port1);
    sock.setTimeout(500);
    long t = System.currentTimeMillis();
    assertNull(sock.receive());
    // 450 rather than 500 leaves a margin below the timeout for timer granularity.
    assertTrue(System.currentTimeMillis()-t >= 450);
    // -1 makes receive wait without limit, so only the cancel from the other thread, after 300 ms,
    // can end it with null.
    sock.setTimeout(-1);
    Thread canceller = new Thread(() -> {
      try {
        Thread.sleep(300);
      } catch (InterruptedException ex) {
      }
      sock.cancel();
    });
    canceller.start();
    assertNull(sock.receive());
    // the cancel leaves no interrupt for the next receive
    sock.setTimeout(500);
    t = System.currentTimeMillis();
    assertNull(sock.receive());
    assertTrue(System.currentTimeMillis()-t >= 450);
    assertFalse(sock.bind(5));
    assertFalse(sock.connect(2, 5));
    // Once closed, send fails and the local address reads -1.
    sock.close();
    assertFalse(sock.send(new byte[] { 1 }, 2, 32));
    assertEquals(-1, sock.getLocalAddress());
  }

  @Test
  public void nothingListening() throws IOException {
    int port;
    // Binding to port 0 and closing at once gives a port with no listener, so the connection must
    // throw.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    assertThrows(IOException.class, () -> new UnetSocket("localhost", port));
    // A serial device path that does not exist must throw too.
    assertThrows(IOException.class, () -> new UnetSocket("/dev/ttyNOPE", 115200, "8N1"));
  }

  @Test
  public void overSerial() throws Exception {
    // createTempFile only reserves a unique name; deleting the file lets socat create its link at
    // that path.
    File dev = File.createTempFile("unet", ".tty");
    dev.delete();
    // socat opens a raw pseudo-terminal linked at that path and relays it to node 1's TCP port, so
    // the serial client talks to node 1.
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link="+dev, "tcp:localhost:"+port1).inheritIO().start();
    try {
      // Waits at most 50 × 100 ms = 5 s for the link to appear.
      for (int i = 0; i < 50 && !dev.exists(); i++)
        Thread.sleep(100);
      try (UnetSocket sock = new UnetSocket(dev.getPath(), 115200, "8N1")) {
        assertEquals(1, sock.getLocalAddress());
      }
    } finally {
      // Stops socat even when an assertion fails.
      socat.destroy();
    }
  }
}
