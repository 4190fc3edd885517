/*
 * Answers an AddressResolutionReq with an INFORM built in reply to that request, carrying a node
 * name and its address.
 */
package org.zaldalor.unet.addr;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * The address of a node name, in reply to an {@link AddressResolutionReq}.
 */
public class AddressResolutionRsp extends Message {

  private static final long serialVersionUID = 1L;
  private String name;
  private int address;

  /**
   * The name is passed in separately rather than read from req, so it need not match the name
   * asked for.
   */
  public AddressResolutionRsp(AddressResolutionReq req, String name, int address) {
    super(req, Performative.INFORM);
    this.name = name;
    this.address = address;
  }

  public String getName() {
    return name;
  }

  public int getAddress() {
    return address;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[name:" + name + " address:" + address + "]";
  }
}
