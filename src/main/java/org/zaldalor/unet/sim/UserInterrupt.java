package org.zaldalor.unet.sim;

import org.zaldalor.unet.UnetException;

/**
 * Exception thrown when user interrupts the execution of {@link Simulator#run()}.
 */
public class UserInterrupt extends UnetException {

  private static final long serialVersionUID = 1L;

  public UserInterrupt(String message) {
    // The message describes the interruption of the run.
    super(message);
  }

}
