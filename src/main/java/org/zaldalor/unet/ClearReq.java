package org.zaldalor.unet;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Request to an agent to drop what it has queued or under way.
 */
public class ClearReq extends Message {

  private static final long serialVersionUID = 1L;

  /**
   * REQUEST to be addressed with {@code setRecipient}.
   */
  public ClearReq() {
    // An agent that does not handle this request replies NOT_UNDERSTOOD, as it does for any
    // unhandled REQUEST.
    super(Performative.REQUEST);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[]";
  }
}
