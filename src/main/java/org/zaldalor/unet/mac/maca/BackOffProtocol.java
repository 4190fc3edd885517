package org.zaldalor.unet.mac.maca;

/**
 * This enum holds the different types of back off protocols that can be used by
 * a node in a network and its description.
 */
public enum BackOffProtocol {

  /**
   * The back off pDelay is selected randomly from a uniform range between
   * [1,CWSize].
   */
  UNIFORM,

  /**
   * The back off pDelay is selected from a contending window that increases
   * exponentially.
   */
  EXPONENTIAL;

}
