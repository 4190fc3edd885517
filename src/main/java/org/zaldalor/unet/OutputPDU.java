package org.zaldalor.unet;

import java.io.ByteArrayOutputStream;

/**
 * Writes the fields of a protocol data unit, big-endian (network order), for an {@link InputPDU}
 * to read. The buffer grows as needed: its initial size is only a starting capacity.
 */
public class OutputPDU extends ByteArrayOutputStream {

  public OutputPDU(int size) {
    super(size);
  }

  /**
   * Writes the low 8 bits of a number.
   *
   * @param x number.
   */
  public void write8(int x) {
    // ByteArrayOutputStream.write(int) keeps only the low 8 bits: 0x1234 writes 0x34.
    write(x);
  }

  /**
   * Writes the low 16 bits of a number.
   *
   * @param x number.
   */
  public void write16(int x) {
    // The high byte goes first: 0x1234 writes 0x12 and then 0x34. Bits above 16 are dropped.
    write(x >> 8);
    write(x);
  }

  /**
   * Writes the low 48 bits of a number, in two's complement.
   *
   * @param x number.
   */
  public void write48(long x) {
    // Shifts of 40, 32, 24, 16, 8 and 0 give six bytes, high byte first. -1 writes six 0xFF bytes.
    for (int i = 40; i >= 0; i -= 8)
      write((int)(x >> i));
  }

  @Override
  public void write(byte[] b) {
    write(b, 0, b.length);
  }
}
