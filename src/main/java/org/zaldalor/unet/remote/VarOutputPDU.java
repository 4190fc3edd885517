package org.zaldalor.unet.remote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.zaldalor.unet.OutputPDU;
import org.zaldalor.unet.UnetException;

/**
 * This calls is used to write data into the byte array buffer
 * of remote Node. User can utilize the existing set of methods supported by
 * this class to write the data into pdu to be involved for a script execution
 * or related messages between nodes.
 *
 * @see org.zaldalor.unet.OutputPDU
 */
public class VarOutputPDU extends OutputPDU {

  private final int floatingFloat = 1;
  private final int floatingDouble = 2;

  /**
   * The constructor calls the constructor of OutputPDU and initializes the byte array
   * for the data to be written to the pdu.
   *
   * @param size defines the length of the pdu.
   */
  public VarOutputPDU(int size) {
    super(size);
  }

  /**
   * method to frame the data that shall be written to the pdu as respective object.
   * The two MSBs of the first byte define the kind of element:
   * 11 - array of numbers (floats and doubles are written as a two element
   *      array with a floating point key)
   * 01 - string
   * otherwise a single encoded number.
   * Unsupported classes are logged and not written.
   *
   * @param obj object to be encoded and written to the pdu
   */
  public void writeObject(Object obj) {

    if (obj == null) {
      return;
    }
    if ((obj.getClass().equals(int.class)) || (obj instanceof Integer) ||
        (obj.getClass().equals(byte.class)) || (obj instanceof Byte) ||
        (obj.getClass().equals(long.class)) || (obj instanceof Long)) {
      writeinpdu(encode(((Number) obj).longValue()));
    } else if ((obj.getClass().equals(float.class)) || (obj instanceof Float)) {
      Integer[] temp = convertToFraction(((Float) obj).floatValue());
      writeinpdu(encodeArray(temp, floatingFloat));
    } else if ((obj.getClass().equals(double.class)) || (obj instanceof Double)) {
      Long[] temp = convertToFraction(((Double) obj).doubleValue());
      writeinpdu(encodeArray(temp, floatingDouble));
    } else if ((obj.getClass().equals(boolean.class)) || (obj instanceof Boolean)) {
      if (((Boolean) obj).booleanValue())
        writeinpdu(encode(1));
      else
        writeinpdu(encode(0));
    } else if ((obj.getClass().equals(char.class)) || (obj instanceof Character)) {
      // Sends the digit value of the character, not its code, and -1 for a non-digit.
      writeinpdu(encode(Character.getNumericValue(((Character) obj).charValue())));
    } else if (obj instanceof int[]) {
      int[] old = (int[]) obj;
      Integer[] arr = new Integer[old.length];
      int cnt = 0;
      for (Integer i : old) {
        arr[cnt++] = i;
      }
      writeinpdu(encodeArray(arr, 0));
    } else if (obj instanceof byte[]) {
      byte[] old = (byte[]) obj;
      Byte[] arr = new Byte[old.length];
      int cnt = 0;
      for (Byte i : old) {
        arr[cnt++] = i;
      }
      writeinpdu(encodeArray(arr, 0));
    } else if (obj instanceof long[]) {
      long[] old = (long[]) obj;
      Long[] arr = new Long[old.length];
      int cnt = 0;
      for (Long i : old) {
        arr[cnt++] = i;
      }
      writeinpdu(encodeArray(arr, 0));
    } else if ((obj instanceof Integer[]) || (obj instanceof Byte[]) || (obj instanceof Long[])) {
      writeinpdu(encodeArray((Number[]) obj, 0));
    } else if (obj instanceof String) {
      writeinpdu(encodeString(((String) obj).toCharArray()));
    } else if (obj instanceof char[]) {
      writeinpdu(encodeString((char[]) obj));
    } else if (obj instanceof List) {
      // Each list element must be a Number, or a ClassCastException is thrown.
      Number n[] = new Number[((List) obj).size()];
      int i = 0;
      for (Object o : ((List) obj)) {
        n[i] = (Number) o;
        i++;
      }
      writeinpdu(encodeArray(n, 0));
    } else if (obj instanceof BigDecimal) {
      BigDecimal bd = (BigDecimal) obj;
      Integer[] temp = convertToFraction(bd.floatValue());
      // A BigDecimal is narrowed to float and sent with the float key.
      writeinpdu(encodeArray(temp, floatingFloat));
    } else {

      Logger.getLogger(this.getClass().getName())
          .warning("VarOutputPDU does not support class " + obj.getClass());
    }
  }

  /**
   * Encodes an array of up to 15 numbers to be written to the pdu.
   * The array need to specified should be Number type, to additionally handle
   * floating point values.
   *
   * @param n the list of elements as Number type.
   * @param floatingPointKey floating point key stored in bits 4-5 of the header, 0 if none.
   * @return Integer array.
   */
  private int[] encodeArray(Number[] n, int floatingPointKey) {
    int len = n.length;
    // The header has 4 length bits beside the floating point key, so the limit is 15.
    if (len > 15) {
      throw new UnetException("Array too long to encode");
    }
    List<Integer> alist = new ArrayList<Integer>();
    if ((floatingPointKey == floatingDouble) || (floatingPointKey == floatingFloat)) {
      // The key goes in bits 4-5, so the element count must stay at or below 15, or its bits
      // overlap the key.
      int temp = floatingPointKey << 4;
      len = len | temp;
    }
    // 0xC0 marks the array.
    alist.add((len | 0xC0));
    for (Object n1 : n) {
      int temp[] = encode(((Number) n1).longValue());
      for (int i : temp) {
        alist.add(i);
      }
    }
    int ret[] = new int[alist.size()];
    for (int i = 0; i < alist.size(); i++) {
      ret[i] = alist.get(i);
    }
    return ret;
  }

  /**
   * Strings upto 63 characters can be written into the pdu byte array.
   *
   * @param charArray characters of the string.
   * @return encoded string with length header.
   */
  private int[] encodeString(char[] charArray) {

    int len = charArray.length;

    // The header has 6 length bits, so the limit is 63. Each char is stored as a single byte.
    if (len > 63) {
      throw new UnetException("String too long to encode");
    }

    int[] ret = new int[len + 1];
    ret[0] = len | 0x40;
    for (int i = 0; i < len; i++) {
      ret[i + 1] = charArray[i];
    }

    return ret;

  }

  /**
   * write the integer array to the pdu.
   *
   * @param encode values to write, one byte each.
   */
  private void writeinpdu(int[] encode) {

    for (int i : encode) {
      write8(i);
    }
  }

  /**
   * encodes the single element and convert it into the array of integer
   * that could be written to the pdu.
   *
   * @param b, element to be encoded to integer array.
   * @return ret,  integer array of the element.
   */
  private int[] encode(long b) {

    List<Integer> out = new ArrayList<Integer>();
    boolean isnegative = false;
    int x;
    if (b < 0) {
      isnegative = true;
      // Long.MIN_VALUE stays negative when multiplied by -1; the unsigned shift below takes it as
      // its magnitude 2^63.
      b *= -1;
    }
    int n = 5;
    do {
      x = (int) (b & (n == 5 ? 0x1F : 0x7F));
      if (isnegative && (n == 5)) {
        x = (x | 0x20);
      }
      // The first byte holds 5 value bits, leaving room for the sign flag 0x20; each later byte
      // holds 7 bits. For example, 100 encodes as 0x84 0x03.
      b >>>= n;
      n = 7;
      if (b != 0) {
        x |= 0x80;
      }
      out.add(x);
    } while (b != 0);
    int ret[] = new int[out.size()];
    for (int c1 = 0; c1 < ret.length; c1++) {
      // byteValue sign-extends, so continuation bytes are stored as negative ints; write8 is
      // expected to keep only the low 8 bits.
      ret[c1] = out.get(c1).byteValue();
    }
    return ret;
  }

  /**
   * converts the floating decimal point into the fractional
   * value to write in integer format
   *
   * @param x value to convert
   * @return mantissa and number of decimal places
   */
  private Long[] convertToFraction(double x) {
    String s = String.valueOf(x);
    // Counts the digits after the '.' in the String.valueOf text, less the exponent of a value
    // printed in exponent form. For example, 3.14 gives 2, so the result is [314, 2], 1.5E-5
    // gives [15, 6] and 2.5E20 gives [25, -19].
    int e = s.indexOf('E');
    int zerocount = (e < 0 ? s.length() - 1 : e - 1) - (s.indexOf('.'));
    if (e >= 0)
      zerocount -= Integer.parseInt(s.substring(e + 1));
    Long[] fraction = new Long[2];
    fraction[0] = (Math.round(x * Math.pow(10, zerocount)));
    fraction[1] = (long) zerocount;
    return fraction;
  }


  /**
   * converts the floating decimal point into the fractional
   * value to write in integer format
   *
   * @param x value to convert
   * @return fraction value in float to integer array
   */
  private Integer[] convertToFraction(float x) {
    String s = String.valueOf(x);
    int e = s.indexOf('E');
    int zerocount = (e < 0 ? s.length() - 1 : e - 1) - (s.indexOf('.'));
    if (e >= 0)
      zerocount -= Integer.parseInt(s.substring(e + 1));
    Integer[] fraction = new Integer[2];
    // The mantissa holds the digits of the float's text, at most 9, so it fits in an int.
    fraction[0] = Long.valueOf(Math.round(x * Math.pow(10, zerocount))).intValue();
    fraction[1] = zerocount;
    return fraction;
  }
}
