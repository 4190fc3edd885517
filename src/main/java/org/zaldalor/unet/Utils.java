package org.zaldalor.unet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.zaldalor.fjage.Message;

public class Utils {

  /**
   * Formats each coordinate with at most six decimal places and no trailing zeros, so 1.5 prints
   * as "1.5" and 1.23456789 as "1.234568".
   */
  static final DecimalFormat location_format = new DecimalFormat("#.######");

  // -- generic utils

  /**
   * Closes an input stream, and supresses exceptions.
   * @param is input stream to close
   */
  public static void closeQuietly(InputStream is) {
    // A null stream is accepted, so callers can close in a finally block whether or not the stream
    // was ever opened.
    if (is == null)
      return;
    try {
      is.close();
    } catch (IOException e) {
    }
  }

  /**
   * Closes an output stream, and supresses exceptions.
   * @param os output stream to close
   */
  public static void closeQuietly(OutputStream os) {
    if (os == null)
      return;
    try {
      os.close();
    } catch (IOException e) {
    }
  }

  /**
   * Closes a socket, and supresses exceptions.
   * @param sock socket to close
   */
  public static void closeQuietly(Socket sock) {
    if (sock == null)
      return;
    try {
      sock.close();
    } catch (IOException e) {
    }
  }

  /**
   * Closes a datagram socket.
   * @param sock datagram socket to close
   */
  public static void closeQuietly(DatagramSocket sock) {
    // DatagramSocket.close() declares no IOException, so no catch is needed here.
    if (sock == null)
      return;
    sock.close();
  }

  // -- character encoding / decoding

  public static String bytesToHexString(byte[] data) {
    StringBuilder sb = new StringBuilder(2*data.length);
    for (byte datum : data) {
      // Masking undoes sign extension, so the byte -1 yields 255 ("ff") rather than "ffffffff".
      int v = datum & 0xff;
      if (v < 16)
        sb.append('0');
      sb.append(Integer.toHexString(v));
    }
    return sb.toString();
  }

  /**
   * Odd lengths and non-hex pairs give null instead of an exception. An empty string gives an
   * empty array, and "0aff" gives {10, -1}.
   */
  public static byte[] hexStringToBytes(String s) {
    int len = s.length();
    if (len%2 != 0)
      return null;
    len /= 2;
    byte[] data = new byte[len];
    try {
      for (int i = 0; i < len; i++)
        data[i] = (byte)Integer.parseInt(s.substring(2*i, 2*i+2), 16);
      return data;
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * Generates a hex dump of a byte array.
   *
   * @param data byte array to convert to a hex dump.
   * @param ofs offset in {@code data}.
   * @param len length of data to convert to a hex dump.
   *
   * @return hex dump string, or {@code null} if {@code data} is {@code null}.
   */
  public static String bytesToHexDump(byte[] data, int ofs, int len) {
    if (data == null)
      return null;
    StringBuilder s = new StringBuilder();
    // Line breaks fall before each index that is a multiple of 32, counted from the start of data
    // and not from ofs.
    for (int i = ofs; i < ofs+len; i++) {
      if (i%32 == 0 && i != 0)
        s.append('\n');
      String h = Integer.toHexString(data[i]&0xFF);
      if (h.length() == 1)
        s.append('0');
      s.append(h);
    }
    return s.toString();
  }

  /**
   * Generates a hex dump of a byte array.
   *
   * @param data byte array to convert to a hex dump.
   *
   * @return hex dump string, or {@code null} if {@code data} is {@code null}.
   */
  public static String bytesToHexDump(byte[] data) {
    if (data == null)
      return null;
    return bytesToHexDump(data, 0, data.length);
  }

  /**
   * Generates string representation of frame type.
   * @param type frame type.
   * @return string representation.
   */
  public static String typeToString(int type) {
    // Zero or negative means no frame type. Unknown positive types print as "#" plus the number,
    // e.g. 7 gives "#7".
    if (type <= 0)
      return null;
    if (type == 1)
      return "CONTROL";
    if (type == 2)
      return "DATA";
    if (type == 3)
      return "AUX";
    return "#"+type;
  }

  /**
   * Generates a comma-separated string representation of a location.
   * @param location location information
   * @return string representation of location, or null if location is null
   */
  public static String locationToString(double[] location) {
    if (location == null)
      return null;
    // For example, {1.5, 103.8} gives "1.5,103.8". An empty array gives an empty string.
    return Arrays.stream(location).mapToObj(location_format::format).collect(Collectors.joining(","));
  }

  // -- math utils

  /**
   * Rounds a float value to specified number of digits.
   * @param x float value to round.
   * @param n number of digits.
   * @return result.
   */
  public static Float round(Float x, int n) {
    if (x == null)
      return null;
    // Math.round(NaN) is 0, so without this check NaN would come back as 0.
    if (x.isNaN())
      return x;
    // y is 10^n, e.g. x = 3.14159 and n = 2 gives round(314.159) = 314, then 3.14. A negative n
    // rounds to tens, hundreds and so on.
    float y = (float)Math.pow(10, n);
    // Math.round(float) returns an int, so values of x*y beyond the int range are clamped to it.
    return Math.round(x*y)/y;
  }

  /**
   * Rounds a double value as a float, rounded to specified number of digits.
   * @param x double value to round.
   * @param n number of digits.
   * @return result.
   */
  public static Float round(Double x, int n) {
    if (x == null)
      return null;
    // Math.round(NaN) is 0, so NaN is returned directly as a float NaN.
    if (x.isNaN())
      return Float.NaN;
    float y = (float)Math.pow(10, n);
    // Here x*y is a double and Math.round returns a long. The division by the float y makes the
    // result float precision.
    return Math.round(x*y)/y;
  }

  // -- compression utils

  /**
   * Compresses byte array using zlib compression. If the compressed data does not fit in
   * fewer bytes than the original data, {@code null} is returned to denote that compression
   * is detrimental.
   *
   * @param data uncompressed data
   * @return compressed data, or {@code null} if the compressed data is likely larger than the
   *     uncompressed data
   */
  public static byte[] gzip(byte[] data) {
    // The output buffer is no larger than the input. If deflate fills it completely, the stream
    // may be cut short, so that case counts as not worth compressing. Empty input gives 0 and also
    // returns null.
    byte[] cdata = new byte[data.length];
    Deflater deflater = new Deflater();
    deflater.setInput(data);
    deflater.finish();
    int len = deflater.deflate(cdata);
    // end() releases the native zlib memory held by the deflater.
    deflater.end();
    if (len == 0 || len == cdata.length)
      return null;
    return Arrays.copyOf(cdata, len);
  }

  /**
   * Decompresses zlib compressed data.
   *
   * @param data compressed data.
   * @return decompressed data, or {@code null} if decompression failed.
   */
  public static byte[] gunzip(byte[] data) {
    Inflater inflater = new Inflater();
    try {
      inflater.setInput(data);
      // The buffer starts at ten times the input size, e.g. 100 bytes gives 1000, and doubles
      // whenever an inflate call fills all remaining space.
      byte[] out = new byte[10*data.length];
      int ofs = 0;
      int len = inflater.inflate(out, ofs, out.length-ofs);
      int total = len;
      // grow the buffer while the inflater keeps filling it completely
      while (len > 0 && len == out.length-ofs) {
        // New output goes after what is already held. For example, a full 1000-byte buffer grows
        // to 2000 and the next call writes into bytes 1000 to 1999.
        ofs = out.length;
        out = Arrays.copyOf(out, 2*out.length);
        len = inflater.inflate(out, ofs, out.length-ofs);
        total += len;
      }
      return Arrays.copyOf(out, total);
    } catch (DataFormatException ex) {
      return null;
    } finally {
      // This runs on both success and DataFormatException, so the inflater's native memory is
      // always released.
      inflater.end();
    }
  }

  /**
   * Pads input data at the end to required length. If the input data is already as long or longer
   * than requested length, the original data is returned.
   * @param data input data to pad.
   * @param len requested length of output.
   * @return padded data.
   */
  public static byte[] pad(byte[] data, int len) {
    // The same array is returned, not a copy, so later changes to it affect the caller's data.
    if (data.length >= len)
      return data;
    // New array elements are zero, so padding is zero bytes, e.g. 3 bytes padded to 8 adds 5
    // zeros.
    byte[] padded = new byte[len];
    System.arraycopy(data, 0, padded, 0, data.length);
    return padded;
  }

  /**
   * Constructs a printable string for message properties and parameters. The output starts
   * with the message class name and performative, followed by the remaining values in
   * square brackets.
   *
   * A string argument ending with {@code ':'} is a label that is printed before the next
   * value (e.g. {@code "from:", 1} gives {@code from:1}). A string argument starting with
   * {@code ':'} is a unit that is printed after the next value, in parentheses
   * (e.g. {@code ":packets?", 5} gives {@code (5 packets)}). A unit ending with {@code "s?"}
   * is singular for an integer value of 1, and plural otherwise.
   *
   * Output formatting rules:
   * <ul>
   * <li> Collections of values are represented as comma-separated items.
   * <li> Maps of key-value pairs are represented as key:value items.
   * <li> Properties with null values or empty collections are skipped.
   * <li> Properties with NaN values are skipped.
   * </ul>
   *
   * @param msg message to format.
   * @param args sequence of labels, units and values.
   *
   * @return formatted message string.
   */
  public static String formatMessage(Message msg, Object ... args) {
    StringBuilder sb = new StringBuilder(256);
    sb.append(msg.getClass().getSimpleName());
    sb.append(':');
    sb.append(msg.getPerformative());
    // n counts printed values. The first one opens '[' and the rest are preceded by a space.
    int n = 0;
    // A pending label or unit applies only to the next value. append is true for a unit and false
    // for a label.
    String kw = null;
    boolean append = false;
    for (Object arg: args) {
      if (arg instanceof String) {
        String s = (String)arg;
        // endsWith is tested first, so a string that both starts and ends with ':' is a label.
        // Strings of neither form are printed as ordinary values.
        if (s.endsWith(":")) {
          kw = s;
          append = false;
          continue;
        } else if (s.startsWith(":")) {
          kw = s.substring(1);
          append = true;
          continue;
        }
      }
      // NaN is turned into null so that it is skipped like a null value, along with any pending
      // label.
      if (arg instanceof Float && ((Float)arg).isNaN())
        arg = null;
      if (arg instanceof Double && ((Double)arg).isNaN())
        arg = null;
      if (arg instanceof Collection) {
        StringBuilder sb2 = new StringBuilder();
        boolean first = true;
        for (Object item: (Collection<?>)arg) {
          if (!first)
            sb2.append(',');
          sb2.append(item);
          first = false;
        }
        // An empty collection becomes null and is skipped.
        if (first)
          arg = null;
        else
          arg = sb2.toString();
      }
      if (arg == null)
        kw = null;
      else {
        sb.append(n == 0? '[' : ' ');
        n++;
        if (kw == null) {
          // Maps are expanded only when there is no label. A labelled map prints through its own
          // toString.
          if (arg instanceof Map) {
            boolean first = true;
            for (Map.Entry<?,?> entry: ((Map<?,?>)arg).entrySet()) {
              if (!first)
                sb.append(' ');
              sb.append(entry.getKey());
              sb.append(':');
              sb.append(entry.getValue());
              first = false;
            }
          } else
            sb.append(arg);
        } else {
          if (append) {
            sb.append('(');
            sb.append(arg);
            sb.append(' ');
            // With ":packets?", 1 gives "(1 packet)" and 5 gives "(5 packets)". Values that are
            // not Integer keep the unit exactly as written, including "s?".
            if (arg instanceof Integer && kw.endsWith("s?")) {
              Integer i = (Integer)arg;
              if (i == 1)
                kw = kw.substring(0, kw.length()-2);
              else
                kw = kw.substring(0, kw.length()-1);
            }
            sb.append(kw);
            sb.append(')');
          } else {
            sb.append(kw);
            sb.append(arg);
          }
          kw = null;
        }
      }
    }
    // With no printed values, only the class name and performative appear, with no brackets.
    if (n > 0)
      sb.append(']');
    return sb.toString();
  }

  /**
	 * Returns a priority queue for {@code DatagramReq} message objects, which
	 * sorts the objects according to their priority. Requests with equal priority
	 * are ordered based on their sent time, with oldest requests being at the head.
	 * 
	 * @return A priority queue for {@code DatagramReq} message objects.
	 */
  public static PriorityQueue<DatagramReq> createDatagramPriorityQueue() {
		return new PriorityQueue<>(new Comparator<DatagramReq>() {
			@Override
			public int compare(DatagramReq o1, DatagramReq o2) {
				// Ordering follows the natural order of priority, with the smallest at the head.
				int r = o1.priority.compareTo(o2.priority);

				if(r != 0)
					return r;

				Long t1 = o1.getSentAt();
				Long t2 = o2.getSentAt();

				// If either sent time is null, the two compare equal, and PriorityQueue gives no
				// order among equal elements.
				if(t1 == null || t2 == null)
					return 0;
				else
					return t1.compareTo(t2);
			}
		});
	}
}
