package org.zaldalor.unet.addr;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * The address allocated to a node name, in reply to an {@link AddressAllocReq}.
 */
public class AddressAllocRsp extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * The address is computed by AddressResolution, either a numeric name used directly or a hash in
   * 1 to 2^size-1.
   */
  private int address;

  public AddressAllocRsp(AddressAllocReq req, int address) {
    // Passing the request makes this an INFORM reply to that request.
    super(req, Performative.INFORM);
    this.address = address;
  }

  public int getAddress() {
    return address;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[address:" + address + "]";
  }
}
