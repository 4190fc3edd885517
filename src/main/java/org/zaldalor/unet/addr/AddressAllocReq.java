package org.zaldalor.unet.addr;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Asks the address resolution agent to allocate an address to a node name.
 */
public class AddressAllocReq extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * The name may be null. The resolution agent refuses such a request.
   */
  private String name;

  public AddressAllocReq(String name) {
    super(Performative.REQUEST);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    // The name is printed as is, so a null name shows as "null".
    return getClass().getSimpleName() + ":" + perf.toString() + "[name:" + name + "]";
  }
}
