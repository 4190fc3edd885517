package org.zaldalor.unet.utils;

import java.util.Arrays;

import org.zaldalor.unet.OutputPDU;

/**
 * Cuts data into fragments that describe themselves: each fragment is a 32-bit index (two 16-bit
 * words, as an {@link OutputPDU} writes them) followed by the next piece of the data. All
 * fragments are {@code fragmentLength} bytes long but the last, which may be shorter. A
 * {@link SimpleReassembler} puts them back together in any order.
 */
public class SimpleFragmenter implements Fragmenter {

  /**
   * Length of the index at the start of each fragment, in bytes.
   */
  static final int HDRLEN = 4;

  private byte[] data = null;
  private int fragmentLength = 0;
  private int count = 0;

  @Override
  public Fragmenter setup(byte[] data, int fragmentLength) {
    // Each fragment must carry at least one data byte; with 4 or fewer, fragmentCount would give 0
    // and nothing would be produced.
    if (fragmentLength <= HDRLEN)
      throw new IllegalArgumentException("Fragment length must exceed " + HDRLEN + " bytes");
    // The array is kept, not copied, so changing it before the last fragment is taken changes what
    // is sent.
    this.data = data;
    this.fragmentLength = fragmentLength;
    // Resetting the count lets one fragmenter be set up again for new data.
    count = 0;
    return this;
  }

  @Override
  public long getDataLength() {
    return data == null ? 0 : data.length;
  }

  @Override
  public int getFragmentLength() {
    return fragmentLength;
  }

  /**
   * Every fragment but the last is full, so the count is the same for any way of cutting.
   */
  @Override
  public int getMinFragmentCount() {
    return getMaxFragmentCount();
  }

  @Override
  public int getMaxFragmentCount() {
    return data == null ? 0 : fragmentCount(data.length, fragmentLength);
  }

  /**
   * Gets the number of fragments that data of a length is cut into.
   *
   * @param dataLength length of the data, in bytes.
   * @param fragmentLength length of a fragment, index included, in bytes.
   * @return fragment count, or 0 if a fragment has no room for data.
   */
  static int fragmentCount(long dataLength, int fragmentLength) {
    int n = fragmentLength - HDRLEN;
    // Rounds up, e.g. 10 bytes with fragments of 8 leave 4 data bytes each, giving 3 fragments of
    // 4, 4 and 2; empty data gives 0.
    return n <= 0 ? 0 : (int)((dataLength + n - 1) / n);
  }

  @Override
  public int getFragmentCount() {
    return count;
  }

  /**
   * Each fragment's ID is its index.
   *
   * @return index of the last fragment produced, or -1 if none was.
   */
  @Override
  public int getFragmentID() {
    return count - 1;
  }

  @Override
  public boolean hasMoreFragments() {
    return count < getMaxFragmentCount();
  }

  @Override
  public byte[] nextFragment() {
    if (!hasMoreFragments()) return null;
    int n = fragmentLength - HDRLEN;
    int start = count * n;
    OutputPDU pdu = new OutputPDU(fragmentLength);
    // High word first, matching the order SimpleReassembler reads them.
    pdu.write16(count >> 16);
    pdu.write16(count);
    pdu.write(Arrays.copyOfRange(data, start, Math.min(start + n, data.length)));
    count++;
    return pdu.toByteArray();
  }

  @Override
  public long getMaxDataLength(int fragmentCount) {
    // The long cast keeps large products, such as 100000 fragments of 100000 bytes, from
    // overflowing an int.
    return (long)fragmentCount * (fragmentLength - HDRLEN);
  }
}
