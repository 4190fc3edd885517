package org.zaldalor.unet.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.zaldalor.unet.InputPDU;
import org.zaldalor.unet.OutputPDU;
import org.zaldalor.unet.UnetException;

/**
 * The rules UdpLink rests on: PDU fields read back as written, and datagrams cut into fragments
 * and put back together.
 */
public class FragmentTest {

  @Test
  public void pduFields() {
    // Each value is read back with the other signedness, and only the low 8, 16 or 48 bits are
    // kept: 200 reads signed as 200-256 = -56, and -3 reads unsigned as 2^48-3.
    OutputPDU out = new OutputPDU(1);
    out.write8(-1);
    out.write8(200);
    out.write16(-2);
    out.write16(40000);
    out.write48(-3);
    out.write48(1L << 40);
    out.write(new byte[] { 5, 6 });
    InputPDU in = new InputPDU(out.toByteArray());
    assertEquals(255, in.read8u());
    assertEquals(-56, in.read8());
    assertEquals(65534, in.read16u());
    assertEquals(40000 - 65536, in.read16());
    assertEquals((1L << 48) - 3, in.read48u());
    // 2^40 is below 2^47, so it reads back signed as the same positive number.
    assertEquals(1L << 40, in.read48());
    byte[] b = new byte[3];
    // Only the two bytes left are read, and the count read is returned, not the size of the
    // buffer.
    assertEquals(2, in.read(b));
    assertEquals(6, b[1]);
    // Past the end, read8u gives -1 rather than throwing.
    assertEquals(-1, in.read8u());
  }

  /** Cuts data as UdpLink does, with its recommended transmission unit of 1450 bytes. */
  private static List<byte[]> fragments(byte[] data) {
    Fragmenter f = new SimpleFragmenter().setup(data, 1450);
    List<byte[]> frags = new ArrayList<>();
    while (f.hasMoreFragments()) {
      byte[] frag = f.nextFragment();
      assertTrue(frag.length <= 1450);
      frags.add(frag);
    }
    return frags;
  }

  @Test
  public void fragmentsInAnyOrder() {
    byte[] data = new byte[5000];
    // A fixed seed gives the same data on every run.
    new Random(1).nextBytes(data);
    Fragmenter f = new SimpleFragmenter().setup(data, 1450);
    // 5000 bytes at 1450 a fragment need four fragments, and no fewer or more, because the length
    // is known.
    assertEquals(4, f.getMinFragmentCount());
    assertEquals(4, f.getMaxFragmentCount());
    assertTrue(f.getMaxDataLength(4) >= 5000 && f.getMaxDataLength(3) < 5000);
    List<byte[]> frags = fragments(data);
    assertEquals(4, frags.size());
    // With the fragments reversed, the last fragment comes first, so reassembly must not rest on
    // order.
    Collections.reverse(frags);
    Reassembler r = new SimpleReassembler().setup(5000, 1450);
    for (byte[] frag: frags) {
      // Data stays null until every fragment is in, including just before the last one is added.
      assertNull(r.getData());
      // a fragment that comes twice counts once
      assertEquals(r.addFragment(frag), r.addFragment(frag));
    }
    assertTrue(r.hasFinishedReassembly());
    assertArrayEquals(data, r.getData());
  }

  @Test
  public void badFragments() {
    List<byte[]> frags = fragments(new byte[3000]);
    Reassembler r = new SimpleReassembler().setup(3000, 1450);
    // the last fragment of other data, a fragment of data too short for its index, and no index
    assertThrows(UnetException.class, () -> r.addFragment(fragments(new byte[4000]).get(2)));
    assertThrows(UnetException.class, () -> new SimpleReassembler().setup(2000, 1450).addFragment(frags.get(2)));
    assertThrows(UnetException.class, () -> r.addFragment(new byte[] { 0, 0 }));
    // A reassembler that was never set up takes no fragment.
    assertThrows(UnetException.class, () -> new SimpleReassembler().addFragment(frags.get(0)));
    // Rejected fragments leave nothing counted.
    assertEquals(0, r.getFragmentCount());
  }
}
