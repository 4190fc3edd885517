/*
 * Answers address allocation and address resolution requests with the same address derived from
 * the node name. Other messages update the node address cache, whose address size limits the range
 * of the result. A numeric name inside that range is used as it is; any other name is hashed with
 * a CRC.
 */
package org.zaldalor.unet.addr;

import org.zaldalor.fjage.Message;
import org.zaldalor.unet.NodeAddressCache;
import org.zaldalor.unet.RefuseRsp;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.UnetAgent;

/**
 * Standard address resolution agent. This agent resolves node names to node addresses, using a
 * hash of the node name.
 *
 */
public class AddressResolution extends UnetAgent {

  public final static String title = "Address resolution";
  public final static String description = "Resolves node names to node addresses.";

  ///////////// local state

  private NodeAddressCache addr = new NodeAddressCache(this, true);

  ///////////// agent life cycle

  @Override
  protected void setup() {
    register(Services.ADDRESS_RESOLUTION);
  }

  ///////////// agent message handler

  @Override
  public Message processRequest(Message msg) {
    if (msg instanceof AddressAllocReq)
      return processAddressAllocReq((AddressAllocReq)msg);
    if (msg instanceof AddressResolutionReq)
      return processAddressResolutionReq((AddressResolutionReq)msg);
    return null;
  }

  @Override
  protected void processMessage(Message msg) {
    addr.update(msg);
  }

  //////////// private class methods

  private Message processAddressResolutionReq(AddressResolutionReq msg) {
    String name = msg.getName();
    if (name == null) return new RefuseRsp(msg, "Bad node name");
    // Resolution and allocation both use getHashFromName, so a name resolves to the same address
    // it was allocated.
    int addr = getHashFromName(name);
    return new AddressResolutionRsp(msg, msg.getName(), addr);
  }

  private Message processAddressAllocReq(AddressAllocReq msg) {
    String name = msg.getName();
    if (name == null) return new RefuseRsp(msg, "Bad node name");
    int addr = getHashFromName(name);
    return new AddressAllocRsp(msg, addr);
  }

  private int getHashFromName(String name) {
    // If the cache has no address size yet, 8 bits are assumed.
    Integer addrSize = this.addr.getAddressSize();
    if (addrSize == null)
      addrSize = 8;

    // if name looks like a number, then return
    try {
      Integer value = new Integer(name);
      // With 8 bits, "42" returns 42, while "0" or "300" fall through to the CRC hash.
      if (value > 0 && value < (1 << addrSize))
        return value;
    } catch (NumberFormatException ex) { };

    byte[] bytes = name.getBytes();
    // The modulo plus one keeps results in 1 to 2^addrSize-1, so zero is never returned. For
    // example, 8 bits gives 1 to 255. Sizes up to 8 bits use the 8-bit CRC; larger sizes use the
    // 16-bit CRC.
    if (addrSize <= 8)
      return 1+computeCRC(bytes, 0, bytes.length, 0x57, 0xFF, 0x100)%((1 << addrSize)-1);
    else
      return 1+computeCRC(bytes, 0, bytes.length, 0x8408, 0xFFFF, 0x10000)%((1 << addrSize)-1);
  }

  // compute a CRC to be used as a hash
  private static int computeCRC(byte[] data, int ofs, int len, int poly, int mask, int hibit) {
    int sreg = 0;      // shift register
    int cbyte;         // current byte
    int bit;           // current bit

    // The extra pass at i == len feeds one zero byte, so the last data bits shift fully through
    // the register.
    for (int i = 0; i <= len; i++)   {
      cbyte = (i < len ? data[ofs+i] : 0);
      for (int j = 0; j < 8; j++) {
        bit = (cbyte & 0x80) >>> 7;
        cbyte = cbyte << 1;
        sreg = (sreg << 1) | bit;
        // A bit that reaches hibit is dropped and the polynomial is applied, which keeps sreg
        // within mask.
        if ((sreg & hibit) != 0)
          sreg = (sreg & mask) ^ poly;
      }
    }

    return sreg;
  }

}
