package org.zaldalor.unet.sim;

/**
 * Simulation notification topics.
 */
public enum Topics {

  /**
   * Simulator state changes.
   */
  SIMULATOR

}
