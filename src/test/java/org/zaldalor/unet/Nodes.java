package org.zaldalor.unet;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Container;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.fjage.param.ParameterReq;
import org.zaldalor.fjage.param.ParameterRsp;
import org.zaldalor.unet.sim.Simulator;

/**
 * Test helper: probe agents that tests send and receive through, in a node's container.
 */
public class Nodes {

  /**
   * Shared by all tests in the JVM, so every probe name is distinct within a run.
   */
  private static int probes = 0;

  /**
   * Creates the start's two nodes on free ports of this machine, with their output files in a
   * temporary directory.
   */
  public static Simulator simulator() {
    return simulator(tempDir());
  }

  /** Creates the start's two nodes on free ports, with their output files in a directory. */
  public static Simulator simulator(File dir) {
    try {
      return new Simulator(freePorts(), freePorts(), dir);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /** Creates a temporary directory, deleted with its files when the tests end. */
  public static File tempDir() {
    try {
      File dir = Files.createTempDirectory("unet").toFile();
      // Only files directly in the directory are deleted; a subdirectory that holds files stays,
      // and so does the directory.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        for (File f: dir.listFiles()) f.delete();
        dir.delete();
      }));
      return dir;
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /** Finds two free ports of this machine. */
  public static int[] freePorts() {
    int[] ports = new int[2];
    List<ServerSocket> sockets = new ArrayList<>();
    try {
      for (int i = 0; i < ports.length; i++) {
        // Port 0 lets the system pick a free port; holding every socket open until all are picked
        // keeps the two ports distinct.
        ServerSocket s = new ServerSocket(0);
        sockets.add(s);
        ports[i] = s.getLocalPort();
      }
      // Closing frees the ports for the simulator, but nothing keeps them reserved until it binds.
      for (ServerSocket s: sockets) s.close();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    return ports;
  }

  /**
   * Adds an agent with no behaviours to a container: what reaches it stays queued for the test's
   * {@code request} and {@code receive} calls.
   */
  public static Agent probe(Container c) {
    Agent a = new Agent() {};
    // Pre-increment makes the first name probe1.
    c.add("probe"+(++probes), a);
    return a;
  }

  /** Asks an agent for parameters, at an index (-1 for none), and returns the reply. */
  public static ParameterRsp get(Agent probe, String agent, int index, Parameter... params) {
    ParameterReq req = new ParameterReq(new AgentID(agent));
    for (Parameter p: params) req.get(p);
    req.setIndex(index);
    // Waits up to 5000 ms for the reply.
    return (ParameterRsp)probe.request(req, 5000);
  }

  /** Sets a parameter of an agent, at an index (-1 for none), and returns the value read back. */
  public static Object set(Agent probe, String agent, int index, Parameter p, Object v) {
    ParameterReq req = new ParameterReq(new AgentID(agent)).set(p, v);
    req.setIndex(index);
    Message rsp = probe.request(req, 5000);
    return ((ParameterRsp)rsp).get(p);
  }
}
