package org.zaldalor.unet.utils;

/**
 * Reassembler interface allows the assembly of fragmented data received
 * from a fragmenter and stored in a buffer.
 *
 */
public interface Reassembler {
  /**
   * Set up the data to be assembled. This must be done before fragments
   * can be used to assemble data.
   * If the {@code fragmentLength} is -1, the fragment length will be deduced by
   * the first fragment passed to {@code addFragment(...)}. The data should be
   * re-used (call setup(...) with -1 length) to re-assemble other data with the
   * same or less {@code fragmentLength}.
   *
   * @param dataLength byte array length to produce
   * @param fragmentLength size of fragment to be assembled later, can be -1
   * @return reference to this object (or a new object) to allow for call chaining
   */
  public Reassembler setup(long dataLength, int fragmentLength);

  /**
   * Return the length of the data that was set up to reassemble.
   *
   * @return byte array length
   */
  public long getDataLength();
  /**
   * Return the size of the fragments to be assembled in bytes.
   *
   * @return fragment length in bytes or zero if not set -- use setup()
   */
  public int getFragmentLength();

  /**
   * Return the minimum number of fragments that can reassemble the data.
   *
   * @return minimum fragment count
   */
  public int getMinFragmentCount();

  /**
   * Return the maximum number of fragments that can reassemble the data.
   * If the {@code fragmentLength} has been set to -1, the maximum amount will be
   * incorrect until {@code addFragment(...)} is called and the inferred fragment
   * size has been deduced.
   *
   * @return maximum fragment count
   */
  public int getMaxFragmentCount();

  /**
   * Return the number of fragments added so far.
   *
   * @return fragment count so far
   */
  public int getFragmentCount();

  /**
   * Checks if the data has relied on all of the fragments required
   * by its size. <b>Warning</b>: Maximum fragment limits are not
   * considered by this method.
   *
   * @return true if all required fragments are added otherwise false
   */
  public boolean hasFinishedReassembly();

  /**
   * Add a new fragment to assemble the data.
   *
   * @param data fragment data to add
   * @return the number of fragments added
   */
  public int addFragment(byte[] data);

  /**
   * Receive the data buffer produced through the fragments.
   *
   * @return byte array of reassembled data or null if not completed / setup
   */
  public byte[] getData();
}
