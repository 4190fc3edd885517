package org.zaldalor.unet.utils;

/**
 * Fragmenter interface allows the fragmentation of data into a series
 * of smaller data fragments which can then be sent over a fragment buffer.
 *
 */
public interface Fragmenter {

  /**
   * Set up the data to be fragmented. This must be done before fragments
   * can be retrieved.
   *
   * @param data byte array to fragment
   * @param fragmentLength size of fragment to produce
   * @return reference to this object (or a new object) to allow for call chaining
   */
  public Fragmenter setup(byte[] data, int fragmentLength);

  /**
   * Return the length of the data that was set up to fragment.
   *
   * @return byte array length
   */
  public long getDataLength();

  /**
   * Return the size of the fragments to be produced in bytes.
   *
   * @return fragment length in bytes or zero if not set -- use setup()
   */
  public int getFragmentLength();

  /**
   * Return the minimum number of fragments that can be produced from the data.
   *
   * @return minimum fragment count
   */
  public int getMinFragmentCount();

  /**
   * Return the maximum number of fragments that can be produced from the data.
   *
   * @return maximum fragment count
   */
  public int getMaxFragmentCount();

  /**
   * Return the number of fragments produced so far.
   *
   * @return fragment count so far
   */
  public int getFragmentCount();

  /**
   * Return the ID of the fragments produced. Each fragment produced
   * within this object will have its own unique ID.
   *
   * @return fragment ID or -1 if not set
   */
  public int getFragmentID();

  /**
   * Check if there are more fragments that can be produced.
   *
   * @return true if more available otherwise false.
   */
  public boolean hasMoreFragments();

  /**
   * Get the next fragment of data.
   *
   * @return byte array of fragmented data
   */
  public byte[] nextFragment();

  /**
   * Return the maximum length of data that can be fragmented by this fragmenter
   * for a given {@code fragmentCount}.
   *
   * @param fragmentCount the number of fragments
   * @return the maximum data length fragmentable
   */
  public long getMaxDataLength(int fragmentCount);

}
