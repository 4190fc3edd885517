package org.zaldalor.unet.phy;

import org.zaldalor.unet.Capability;

/**
 * Capabilities of a physical layer service.
 */
public enum PhysicalCapability implements Capability {

  /**
   * Frames may carry their transmission time.
   */
  TIMESTAMPED_TX,

  /**
   * Frames may be sent at a given time.
   */
  TIMED_TX
}
