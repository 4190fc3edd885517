package org.zaldalor.unet;

import java.util.Arrays;
import java.util.Set;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * The list of capabilities of an agent, in reply to a {@link CapabilityReq} that names none.
 */
public class CapabilityListRsp extends Message {

  private static final long serialVersionUID = 1L;
  private Capability[] caps;

  public CapabilityListRsp(CapabilityReq req, Set<Capability> caps) {
    super(req, Performative.INFORM);
    // The set is copied into a new array, so later changes to the agent's capabilities do not
    // alter this reply. The order follows the set's iteration.
    this.caps = caps.toArray(new Capability[0]);
  }

  public Capability[] getCapabilities() {
    return caps;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + Arrays.toString(caps);
  }
}
