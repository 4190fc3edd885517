package org.zaldalor.unet.utils;

import java.util.BitSet;

import org.zaldalor.unet.InputPDU;
import org.zaldalor.unet.UnetException;

/**
 * Puts back together the data that a {@link SimpleFragmenter} cut into fragments. Fragments may
 * come in any order; one that was already added is ignored.
 */
public class SimpleReassembler implements Reassembler {

  private long dataLength = 0;
  private int fragmentLength = 0;
  private byte[] data = null;
  private BitSet added = new BitSet();

  @Override
  public Reassembler setup(long dataLength, int fragmentLength) {
    this.dataLength = dataLength;
    this.fragmentLength = fragmentLength;
    // dataLength must fit an int; the cast is not checked.
    data = new byte[(int)dataLength];
    // Clearing lets the reassembler be set up again for new data.
    added.clear();
    return this;
  }

  @Override
  public long getDataLength() {
    return dataLength;
  }

  @Override
  public int getFragmentLength() {
    return fragmentLength;
  }

  @Override
  public int getMinFragmentCount() {
    return getMaxFragmentCount();
  }

  @Override
  public int getMaxFragmentCount() {
    return SimpleFragmenter.fragmentCount(dataLength, fragmentLength);
  }

  @Override
  public int getFragmentCount() {
    return added.cardinality();
  }

  @Override
  public boolean hasFinishedReassembly() {
    // Data of length 0 is finished right after setup, with no fragments.
    return data != null && getFragmentCount() == getMaxFragmentCount();
  }

  /**
   * Adds a fragment, unless it was added already.
   *
   * @param frag fragment from a {@link SimpleFragmenter}.
   * @return number of fragments added.
   * @throws UnetException if not set up, or if the fragment's index or length does not fit the data.
   */
  @Override
  public int addFragment(byte[] frag) {
    if (data == null) throw new UnetException("Reassembler not set up");
    int n = fragmentLength - SimpleFragmenter.HDRLEN;
    if (frag.length <= SimpleFragmenter.HDRLEN || n <= 0) throw new UnetException("Fragment too short");
    InputPDU pdu = new InputPDU(frag);
    int ndx = (pdu.read16u() << 16) | pdu.read16u();
    if (ndx < 0 || ndx >= getMaxFragmentCount()) throw new UnetException("Fragment index " + ndx + " out of range");
    int start = ndx * n;
    // Only the last fragment may be shorter, e.g. 10 bytes with 4 per fragment give fragment 2
    // just 2 bytes.
    int len = (int)Math.min(n, dataLength - start);
    if (frag.length - SimpleFragmenter.HDRLEN != len) throw new UnetException("Fragment " + ndx + " has a wrong length");
    // A repeated index keeps the first copy, even if the bytes differ.
    if (!added.get(ndx)) {
      pdu.read(data, start, len);
      added.set(ndx);
    }
    return getFragmentCount();
  }

  @Override
  public byte[] getData() {
    // Returns the internal array, not a copy.
    return hasFinishedReassembly() ? data : null;
  }
}
