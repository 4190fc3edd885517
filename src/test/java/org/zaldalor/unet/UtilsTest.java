/*
 * Exercises the static helpers of Utils and the JSON form of NodeInfoParam, each test building its
 * own inputs and comparing the results with literal expectations. Only the datagram-queue test
 * needs a running platform. It sends each request through a probe first, 5 ms apart, so that
 * requests of equal priority can be told apart by the order they were sent.
 */
package org.zaldalor.unet;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;

import org.junit.Test;
import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.Container;
import org.zaldalor.fjage.Platform;
import org.zaldalor.unet.nodeinfo.NodeInfoParam;

import com.google.gson.Gson;

/**
 * Compression, hex strings, message formatting, the datagram queue, and the JSON form of
 * parameters.
 */
public class UtilsTest {

  @Test
  public void gzip() {
    // An all-zero buffer with one set byte compresses far down, so the output must stay under a
    // tenth of the input, here under 2000 bytes.
    byte[] data = new byte[20000];
    data[7] = 42;
    byte[] z = Utils.gzip(data);
    assertTrue(z.length < data.length/10);
    assertArrayEquals(data, Utils.gunzip(z));
    // Seeded random bytes neither compress nor form a gzip stream, so both directions are expected
    // to give null rather than throw.
    byte[] noise = new byte[100];
    new Random(1).nextBytes(noise);
    assertNull(Utils.gzip(noise));
    assertNull(Utils.gunzip(noise));
  }

  @Test
  public void hex() {
    byte[] data = { 0, 10, (byte)0xff, 0x7f };
    assertEquals("000aff7f", Utils.bytesToHexString(data));
    // Parsing accepts either letter case, while formatting always gives lower case.
    assertArrayEquals(data, Utils.hexStringToBytes("000AFF7f"));
    // An odd count of digits or a non-hex character gives null.
    assertNull(Utils.hexStringToBytes("0a1"));
    assertNull(Utils.hexStringToBytes("0g"));
  }

  @Test
  public void formatMessage() {
    DatagramReq req = new DatagramReq();
    // The expected text shows the rules: a null value or NaN drops its label, an empty list
    // vanishes, a list is joined with commas, a map prints as key:value, and ":packets?" puts the
    // count first, singular for 1.
    assertEquals("DatagramReq:REQUEST[to:2 (5 packets) (1 packet) a,b x:1]",
      Utils.formatMessage(req, "to:", 2, "from:", null, ":packets?", 5, ":packets?", 1, "rssi:", Double.NaN,
        List.of(), List.of("a", "b"), Map.of("x", 1)));
    // With no value left, only the class name and performative remain, without brackets.
    assertEquals("DatagramReq:REQUEST", Utils.formatMessage(req, "to:", null));
  }

  @Test
  public void datagramQueue() throws Exception {
    Agent probe = Nodes.probe(new Container(new Platform(), "c"));
    DatagramReq[] reqs = new DatagramReq[4];
    Priority[] prio = { Priority.LOW, Priority.NORMAL, Priority.HIGH, Priority.NORMAL };
    for (int i = 0; i < reqs.length; i++) {
      reqs[i] = new DatagramReq();
      reqs[i].priority = prio[i];
      probe.send(reqs[i]);
      Thread.sleep(5);
    }
    PriorityQueue<DatagramReq> q = Utils.createDatagramPriorityQueue();
    // Added in reverse of send order, yet the two NORMAL requests must come out with the
    // earlier-sent one first, between HIGH and LOW.
    for (int i = reqs.length-1; i >= 0; i--) q.add(reqs[i]);
    DatagramReq[] out = new DatagramReq[reqs.length];
    for (int i = 0; i < out.length; i++) out[i] = q.poll();
    assertEquals(Arrays.asList(reqs[2], reqs[1], reqs[3], reqs[0]), Arrays.asList(out));
  }

  @Test
  public void jsonTypeAdapter() {
    Gson gson = new Gson();
    String json = gson.toJson(NodeInfoParam.location);
    assertEquals("\"org.zaldalor.unet.nodeinfo.NodeInfoParam.location\"", json);
    assertSame(NodeInfoParam.location, gson.fromJson(json, NodeInfoParam.class));
    // Reading also accepts the bare constant name, and both forms yield the same instance.
    assertSame(NodeInfoParam.address, gson.fromJson("\"address\"", NodeInfoParam.class));
    NodeInfoParam[] list = { NodeInfoParam.speed, null };
    // A null entry comes back as null after the round trip.
    assertArrayEquals(list, gson.fromJson(gson.toJson(list), NodeInfoParam[].class));
  }
}
