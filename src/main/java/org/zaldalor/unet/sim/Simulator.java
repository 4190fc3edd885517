package org.zaldalor.unet.sim;

import java.io.File;
import java.io.IOException;

import org.zaldalor.fjage.Container;
import org.zaldalor.fjage.Platform;
import org.zaldalor.fjage.shell.ShellAgent;
import org.zaldalor.unet.AbnormalTerminationManager;
import org.zaldalor.unet.addr.AddressResolution;
import org.zaldalor.unet.bb.BasebandSignalMonitor;
import org.zaldalor.unet.link.UdpLink;
import org.zaldalor.unet.mac.maca.Maca;
import org.zaldalor.unet.nodeinfo.NodeInfo;
import org.zaldalor.unet.phy.Ranging;
import org.zaldalor.unet.remote.RemoteControl;
import org.zaldalor.unet.remote.RemoteGroovyScript;
import org.zaldalor.unet.state.StateManager;

/**
 * Simulates two nodes, 1000 m apart, on a real-time platform. Each node is a container holding
 * the same agents under the same names.
 */
public class Simulator {

  /**
   * Addresses and locations of the simulated nodes.
   */
  private static final int[] ADDRESSES = { 1, 2 };
  /**
   * Row i is the location of ADDRESSES[i]. Both nodes sit at z = -10, 1000 m apart along x.
   */
  private static final double[][] LOCATIONS = { { 0, 0, -10 }, { 1000, 0, -10 } };

  private Platform platform = new Platform();
  /**
   * Slot i holds the node with ADDRESSES[i]. getNode() relies on the addresses being 1 and 2, in
   * that order.
   */
  private Container[] nodes = new Container[ADDRESSES.length];
  /**
   * Frame trace of both modems.
   */
  private NamTracer tracer = new NamTracer();

  /**
   * Creates the nodes with the default ports: gateway (TCP) ports 1101 and 1102, UDP link ports
   * 5101 and 5102.
   */
  public Simulator() throws IOException {
    this(new int[] { 1101, 1102 }, new int[] { 5101, 5102 });
  }

  /**
   * Creates the nodes.
   *
   * @param gatewayPorts TCP port of each node for gateway connections.
   * @param udpPorts UDP port of each node's UDP link.
   */
  public Simulator(int[] gatewayPorts, int[] udpPorts) throws IOException {
    this(gatewayPorts, udpPorts, new File("."));
  }

  /**
   * Creates the nodes, with their output files in a directory: the trace {@code trace.nam}, and
   * the baseband signals each node's monitor records, {@code bbmon-node1.txt} and
   * {@code bbmon-node2.txt}.
   *
   * @param gatewayPorts TCP port of each node for gateway connections.
   * @param udpPorts UDP port of each node's UDP link.
   * @param dir directory of the output files.
   */
  public Simulator(int[] gatewayPorts, int[] udpPorts, File dir) throws IOException {
    // The clock must be set before begin(), which resets the stats and takes the window start from
    // getTime(). Otherwise the window would start on the wall clock.
    tracer.setTimestampProvider(platform);
    tracer.open(new File(dir, "trace.nam").getPath());
    tracer.begin("simulation");
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = new Container(platform, "node"+ADDRESSES[i]);
      // Both port arrays need at least one entry per node, or this throws
      // ArrayIndexOutOfBoundsException.
      nodes[i].listen(gatewayPorts[i]);
      NodeInfo node = new NodeInfo(ADDRESSES[i]);
      node.setLocation(LOCATIONS[i]);
      nodes[i].add("node", node);
      nodes[i].add("arp", new AddressResolution());
      HalfDuplexModem phy = new HalfDuplexModem();
      // One tracer is shared by both modems, so trace.nam interleaves the frames of both nodes.
      phy.tracer = tracer;
      nodes[i].add("phy", phy);
      nodes[i].add("ranging", new Ranging());
      nodes[i].add("mac", new Maca());
      nodes[i].add("link", new GenericLink());
      // UDP link on this machine only: broadcasts stay on loopback, the other node is a peer on localhost
      UdpLink udplink = new UdpLink();
      udplink.setPort(udpPorts[i]);
      udplink.setBroadcastAddress("127.255.255.255");
      for (int j = 0; j < nodes.length; j++)
        if (j != i) udplink.setAddress(ADDRESSES[j], "localhost:"+udpPorts[j]);
      nodes[i].add("udplink", udplink);
      RemoteControl remote = new RemoteControl();
      remote.setTransport("udplink");
      nodes[i].add("remote", remote);
      nodes[i].add("state", new StateManager());
      nodes[i].add("bbmon", new BasebandSignalMonitor(new File(dir, "bbmon-node"+ADDRESSES[i]+".txt")));
      nodes[i].add("atm", new AbnormalTerminationManager());
      nodes[i].add("shell", new ShellAgent(RemoteGroovyScript.class));
    }
  }

  public Platform getPlatform() {
    return platform;
  }

  /**
   * Gets the container of a simulated node.
   *
   * @param address node address, 1 or 2.
   * @return container of the node.
   */
  public Container getNode(int address) {
    // Any address other than 1 or 2 throws ArrayIndexOutOfBoundsException.
    return nodes[address-1];
  }

  /**
   * Starts the nodes and runs until the platform is stopped.
   */
  public void run() throws InterruptedException {
    platform.start();
    while (platform.isRunning())
      Thread.sleep(1000);
  }

  /**
   * Stops the nodes, and ends the trace with its statistics.
   */
  public void shutdown() {
    // The trace is ended after the platform stops, so the statistics line is computed at shutdown
    // time.
    platform.shutdown();
    tracer.end("simulation");
    tracer.close();
  }

  /**
   * Starts the simulator. The ports may be given as arguments: the gateway port of each node,
   * then the UDP port of each node.
   */
  public static void main(String[] args) throws Exception {
    // Any argument count other than four falls back to the default ports. A non-numeric argument
    // throws NumberFormatException.
    Simulator sim = args.length == 4 ? new Simulator(new int[] { Integer.parseInt(args[0]), Integer.parseInt(args[1]) },
      new int[] { Integer.parseInt(args[2]), Integer.parseInt(args[3]) }) : new Simulator();
    Runtime.getRuntime().addShutdownHook(new Thread(sim::shutdown));
    sim.run();
  }
}
