package org.zaldalor.unet;

/**
 * Predefined topics in UnetStack.
 * 
 */
public enum Topics {
  /**
   * Topics this agent publishes to or subscribes on, such as parameter change notices and agent
   * lifecycle events.
   */
  PARAMCHANGE,
  LIFECYCLE,
  DATAGRAM
}
