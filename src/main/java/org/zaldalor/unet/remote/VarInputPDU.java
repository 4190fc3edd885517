package org.zaldalor.unet.remote;

import java.math.BigDecimal;

import org.zaldalor.unet.InputPDU;

/**
 * This calls is used to read data in the input data buffer
 * of remote Node.
 * @see org.zaldalor.unet.OutputPDU
 */
public class VarInputPDU extends InputPDU {

  /**
   * These keys must match the values VarOutputPDU writes in header bits 4-5.
   */
  private final int floatingFloat = 1;
  private final int floatingDouble = 2;


  /**
   * The constructor calls the constructor of InputPDU and initializes the byte array
   * for the data in input data buffer pdu.
   *
   * @param pdu pdu from which data is to be read.
   */
  public VarInputPDU(byte[] pdu) {
    super(pdu);
  }

  /**
   * method to re-frame the data from the input pdu buffer based on
   * nature of element to be read. Data can be data structure of different
   * objectClass.
   * The two MSBs of the first byte define the kind of element:
   * 11 - array of numbers (bits 4-5 hold the floating point key, bits 0-3 the length)
   * 01 - string (bits 0-5 hold the length)
   * otherwise a single encoded number.
   *
   * @return the appropriate object.
   */
  public Object readObject() {

    long x = read8u();
    // Guards the case where read8u reports no data with a negative value; the method then returns
    // null.
    if (x < 0)
      return null;
    // Checked before the string flag, because an array header also has bit 0x40 set.
    boolean arr = ((x & 0xC0) == 0xC0); // First two MSB bits
    boolean str = ((x & 0x40) == 0x40); // second MSB for string
    if (arr) {
      int len = (int) (x & 0x3F); // bits after 2 MSB
      // len is 6 bits here, so shifting by 4 leaves the two floating point key bits. For example,
      // header 0xE2 gives 0x22, so the key is 2 and the count is 2.
      int floatingPointKey = len >> 4;
      len = len & 0x0000000F;
      if (floatingPointKey == floatingDouble) {
        Number[] arrD = (Number[]) decodeArray(len);
        // The pair is mantissa and decimal places, negative for a large value. For example, [314, 2]
        // decodes to 3.14 and [25, -19] to 2.5E20.
        return BigDecimal.valueOf(arrD[0].longValue(), arrD[1].intValue()).doubleValue();
      } else if (floatingPointKey == floatingFloat) {
        Number[] arrD = (Number[]) decodeArray(len);
        return BigDecimal.valueOf(arrD[0].longValue(), arrD[1].intValue()).floatValue();
      }
      // Key 0 gives a plain Number[] whose elements are Longs produced by decodesingle.
      return decodeArray(len);
    } else if (str) {
      int len = (int) (x & 0x3F);
      return decodeString(len);
    } else {
      //to decode single coded number
      return decodesingle(x);
    }
  }

  /**
   * gets the integer value to read data from the array when an object received.
   *
   * @return the appropriate Integer.
   */
  public int readInt() {

    Object obj = readObject();
    if (obj == null)
      return 0;
    // This cast fails with ClassCastException if the next element is a string or an array.
    Number objn = (Number) obj;
    return objn.intValue();
  }

  /**
   * gets the Byte value to read data from the array when an object received.
   *
   * @return the appropriate byte.
   */
  public byte readByte() {
    Object obj = readObject();
    if (obj == null)
      return 0;
    Number objn = (Number) obj;
    return objn.byteValue();
  }

  /**
   * gets the Long value to read data from the array when an object received.
   *
   * @return the appropriate Long.
   */
  public long readLong() {

    Object obj = readObject();
    if (obj == null)
      return 0;
    Number objn = (Number) obj;
    return objn.longValue();
  }

  /**
   * gets the Double value to read data from the array when an object received.
   *
   * @return the appropriate Double.
   */
  public double readDouble() {
    Object obj = readObject();
    if (obj == null)
      return 0;
    // Only works on a value encoded with the double key; a value written as an integer is a Long
    // and this cast fails.
    return (Double) obj;

  }

  /**
   * gets the Float value to read data from the array when an object received.
   *
   * @return the float value.
   */
  public double readFloat() {
    Object obj = readObject();
    if (obj == null)
      return 0;
    // Needs a float-key element to be a Float, although the value is returned widened to double.
    return (Float) obj;
  }

  /**
   * gets the Boolean value to read data from the array when an object received.
   *
   * @return true or false depending on the value read.
   */
  public boolean readBoolean() {
    // Any nonzero number reads as true, which matches writeObject encoding true as 1.
    int bool = readInt();
    if (bool == 0) {
      return false;
    }
    return true;
  }

  /**
   * gets the array of integer values to read data from the array when an object received.
   *
   * @return the appropriate integer array.
   */
  public int[] readIntArray() {

    // This cast fails for a floating point element, because that element decodes to a Double or
    // Float, not an array.
    Number[] arr = (Number[]) readObject();
    if (arr == null)
      return null;
    int[] out = new int[arr.length];
    for (int i = 0; i < arr.length; i++) {
      out[i] = arr[i].intValue();
    }
    return out;
  }

  /**
   * gets the array of Long values to read data from the array when an object received.
   *
   * @return the appropriate long array.
   */
  public long[] readLongArray() {

    Number[] arr = (Number[]) readObject();
    if (arr == null)
      return null;
    long[] out = new long[arr.length];
    for (int i = 0; i < arr.length; i++) {
      out[i] = arr[i].longValue();
    }
    return out;
  }

  // first byte: 5 value bits plus sign bit 0x20; extension bytes: 7 value bits; 0x80 marks continuation
  private long decodesingle(long x) {
    int n = 5;
    int m = 0;
    long y = 0;
    // The sign is taken only from the first byte, and the magnitude is negated at the end. For
    // example, 0x21 gives -1.
    boolean negative = ((x & 0x20) == 0x20);
    do {
      y |= (x & (n == 5 ? 0x1F : 0x7F)) << m;
      m += n;
      n = 7;
      boolean ext = ((x & 0x80) == 0x80);
      if (!ext) {
        break;
      }
      // Continues reading while bit 0x80 is set; if the buffer ends in the middle of a value, the
      // result depends on what read8u returns.
      x = read8u();
    } while (true);
    if (negative) {
      y *= -1;
    }
    return y;
  }

  /**
   * to convert the array of bytes into the string and to return
   *
   * @param len no of oct bytes from the buffer of input data pdu
   * @return Object as String from the data in the array of byte.
   */
  private Object decodeString(int len) {

    // A length from 0 to 63 is read from the header. The bytes are decoded with the platform
    // default charset.
    byte[] strbytes = new byte[len];

    for (int i = 0; i < len; i++) {
      strbytes[i] = (byte) read8u();
    }
    return new String(strbytes);
  }

  /**
   * @param len no of oct data from the buffer of input data pdu
   * @return Array of Data read from the inputdatapdu.
   */

  private Object decodeArray(int len) {

    Number[] array = new Number[len];

    for (int i = 0; i < len; i++) {
      array[i] = decodesingle(read8u());
    }
    return array;
  }

}
