package org.zaldalor.unet.mac.maca;

import java.io.IOException;
import java.util.Arrays;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.unet.InputPDU;
import org.zaldalor.unet.OutputPDU;

/**
 * MacaPDU data structure which is used to define the header fields of
 * different MACA control packets.
 *
 */
class MacaPDU {

  /**
   * Two bytes hold type, flag and duration, one byte holds the sequence number and one the
   * destination. decode rejects anything shorter.
   */
  private static final int HEADER_SIZE = 4;

  MacaPDUType type;
  /**
   * Initialized to 0 when initializing
   */
  int duration = 0;
  /**
   * Initialized to false when initializing
   */
  boolean reliable = false;
  int to;
  int macaSeqNo;
  byte[] payload;

  /*
   * Special fields which are not treated as header fields
   */
  int id;
  int from; /* From adress */
  AgentID clientAid;
  Object clientReqMsgId = null;
  int numberOfTries = 0;
  boolean waitingForCTS = false;

  /**
   * Encode all the MacaPDU fields and header fields to a byte array.
   *
   * @param len size of the output buffer
   * @return encoded bytes
   */
  byte[] encode(int len) {
    OutputPDU pkt = new OutputPDU(len);

    switch (type) {
    case CTS:
    case RTS:
      // RTS and CTS pack duration and the reliable flag with the type. Other types send the bare
      // ordinal, so they decode with duration 0.
      pkt.write16(combineFields(duration, reliable, type));
      break;
    default:
      pkt.write16(type.ordinal());
      break;
    }
    pkt.write8(macaSeqNo);
    pkt.write8(to);
    if (payload != null) {
      pkt.write(payload);
    }
    try {
      pkt.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    byte[] buf = pkt.toByteArray();
    return buf;
  }

  /**
   * Decode a byte array to a MacaPDU.
   *
   * @param pkt encoded bytes
   */
  void decode(byte[] pkt) {
    if (pkt == null || pkt.length < HEADER_SIZE) {
      throw new IllegalArgumentException("MacaPDU too short");
    }
    InputPDU inp = new InputPDU(pkt);
    int temp = inp.read16u();

    int[] fields = splitFields(temp);
    MacaPDUType[] types = MacaPDUType.values();
    // Three type bits can hold values up to 7, more than the defined types.
    if (fields[2] >= types.length) {
      throw new IllegalArgumentException("Unknown MacaPDU type: " + fields[2]);
    }
    if (fields[1] == 1) {
      this.reliable = true;
    }
    this.duration = fields[0];
    this.type = types[fields[2]];
    macaSeqNo = inp.read8u();
    to = inp.read8u();

    // Everything after the header is payload. A header-only packet gives an empty array, not null.
    payload = new byte[pkt.length - HEADER_SIZE];
    inp.read(payload);

    try {
      inp.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  private int[] splitFields(int temp) {
    int[] fields = new int[3];

    int tempDur = temp >> 4;
    fields[0] = tempDur * 100;

    int temp1 = temp & 0x000000000000000F;
    int r = temp1 >> 3;
    fields[1] = r;

    int t = temp & 0x0000000000000007;
    fields[2] = t;

    return fields;
  }

  /**
   * Duration goes above bit 4 in units of 100, reliable in bit 3 and the type ordinal in bits 0-2.
   * Example: duration 1250, reliable, CTS gives round(12.5)=13, so (13<<4)|8|1 = 217. That decodes
   * back to 1300.
   */
  private int combineFields(int duration, boolean reliable, MacaPDUType type) {
    double temp = duration;
    temp /= 100;
    duration = (int) Math.round(temp);
    int r = 0;
    int t = 0;
    if (reliable) {
      r = 1;
    }
    r = r << 3;
    t = type.ordinal() | r;
    duration = duration << 4;
    duration = duration | t;
    return duration;
  }

  @Override
  public String toString() {
    return "MacaPDU [type=" + type + ", duration=" + duration + ", reliable=" + reliable + ", to=" + to
        + ", macaSeqNo=" + macaSeqNo + ", payload=" + Arrays.toString(payload) + ", id=" + id + ", from=" + from
        + ", clientAid=" + clientAid + ", clientReqMsgId=" + clientReqMsgId + ", numberOfTries=" + numberOfTries
        + ", waitingForCTS=" + waitingForCTS + "]";
  }

}
