package org.zaldalor.unet;

import java.io.ByteArrayInputStream;

/**
 * Reads the fields of a protocol data unit that an {@link OutputPDU} wrote: each
 * {@code readN} reads what the matching {@code writeN} wrote, big-endian (network order).
 */
public class InputPDU extends ByteArrayInputStream {

  public InputPDU(byte[] buf) {
    super(buf);
  }

  /**
   * Reads an unsigned byte.
   *
   * @return 0 to 255, or -1 at the end of the data.
   */
  public int read8u() {
    return read();
  }

  /**
   * Reads a signed byte.
   *
   * @return -128 to 127.
   */
  public int read8() {
    // The cast to byte sign-extends: 255 reads back as -1.
    return (byte)read();
  }

  public int read16u() {
    // Java evaluates the left read first, so the first byte is the high one: bytes 0x12 0x34 give
    // 0x1234.
    return (read() << 8) | read();
  }

  public int read16() {
    // The cast to short sign-extends: 0xFFFE reads back as -2.
    return (short)read16u();
  }

  /**
   * Reads an unsigned 48-bit number.
   *
   * @return 0 to 2^48-1.
   */
  public long read48u() {
    long x = 0;
    // Six bytes, high byte first, shifted into a long.
    for (int i = 0; i < 6; i++)
      x = (x << 8) | read();
    return x;
  }

  /**
   * Reads a signed 48-bit number, in two's complement.
   *
   * @return -2^47 to 2^47-1.
   */
  public long read48() {
    // Shifting left 16 and then arithmetically right 16 copies bit 47 into the top bits:
    // 0xFFFFFFFFFFFF gives -1.
    return (read48u() << 16) >> 16;
  }

  /**
   * Reads as many bytes as there are, up to the length of the buffer.
   *
   * @param b buffer.
   * @return number of bytes read, or -1 at the end of the data.
   */
  @Override
  public int read(byte[] b) {
    // Declared without IOException, so callers need no try block.
    return read(b, 0, b.length);
  }
}
