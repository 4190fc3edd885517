package org.zaldalor.unet.bb;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.unet.Utils;

/**
 * A request to get the signal for a preamble from the baseband signal service.
 */
public class GetPreambleSignalReq extends Message {

  private static final long serialVersionUID = 1L;

  /**
   * A value of -1 asks for the default preamble, as the no-argument constructor leaves it.
   */
  private int preamble = -1;

  /**
   * Constructs a baseband signal request message for the default preamble.
   */
  public GetPreambleSignalReq() {
    super(Performative.REQUEST);
  }

  /**
   * Constructs a baseband signal request message for a specific preamble.
   * @param preamble preamble ID
   */
  public GetPreambleSignalReq(int preamble) {
    super(Performative.REQUEST);
    this.preamble = preamble;
  }

  /**
   * Gets the requested preamble ID.
   * @return preamble ID.
   */
  public int getPreamble() {
    return preamble;
  }

  /**
   * Sets the requested preamble ID.
   * @param preamble preamble ID
   */
  public void setPreamble(int preamble) {
    this.preamble = preamble;
  }

  @Override
  public String toString() {
    return Utils.formatMessage(this,
      "preamble:", preamble);
  }
}
