package org.zaldalor.unet.sim;

import com.google.gson.annotations.JsonAdapter;

import org.zaldalor.unet.JsonTypeAdapter;
import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters specific to a half-duplex modem as simulated by the HalfDuplexModem
 * agent.
 */
@JsonAdapter(JsonTypeAdapter.class)
public enum HalfDuplexModemParam implements Parameter {

  /**
   * The sample clock offset.
   */
  clockOffset

}
