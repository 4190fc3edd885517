package org.zaldalor.unet.bb;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters for baseband signal services.
 */
public enum BasebandParam implements Parameter {
  
  /** carrier frequencies supported (Hz) */
  carrierFrequency,
  
  /** baseband rates supported (Hz) */
  basebandRate,
  
  /** maximum preamble ID supported */
  maxPreambleID,
  
  /** maximum signal length supported (samples) */
  maxSignalLength,
  
  /** power level with which the signal is normalized (dB re uPa @ 1m) */
  signalPowerLevel

}
