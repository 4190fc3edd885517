package org.zaldalor.unet;

import java.io.Serializable;

/**
 * A capability that an agent may have, queried with a {@link CapabilityReq}.
 * Implemented by enums.
 */
public interface Capability extends Serializable {
}
