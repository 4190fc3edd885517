package org.zaldalor.unet.bb;

import org.zaldalor.unet.Capability;

/**
 * Capabilities for baseband signal services.
 */
public enum BasebandCapability implements Capability {
  
  /** supports transmission of baseband signals at arbitrary times */
  TIMED_BBTX,
  
  /** supports recording of baseband signals at arbitrary times */
  TIMED_BBREC
  
}
