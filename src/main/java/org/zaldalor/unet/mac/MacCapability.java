package org.zaldalor.unet.mac;

import org.zaldalor.unet.Capability;

/**
 * Capabilities of a medium access control service.
 */
public enum MacCapability implements Capability {

  /**
   * Reservations may be acknowledged by the peer.
   */
  RELIABILITY
}
