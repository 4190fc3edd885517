package org.zaldalor.unet;

/**
 * Capabilities of a datagram service.
 */
public enum DatagramCapability implements Capability {

  /**
   * Acknowledged delivery.
   */
  RELIABILITY,

  /**
   * Datagrams larger than a frame are sent in fragments.
   */
  FRAGMENTATION
}
