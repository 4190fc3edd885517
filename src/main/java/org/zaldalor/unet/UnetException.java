package org.zaldalor.unet;

/**
 * Base class for Unet exceptions.
 * 
 */
public class UnetException extends RuntimeException {

  /**
   * An unchecked exception, so callers are not forced to declare or catch it.
   */
  private static final long serialVersionUID = 1L;

  public UnetException(String message) {
    super(message);
  }
}
