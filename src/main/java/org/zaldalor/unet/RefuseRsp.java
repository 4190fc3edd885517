package org.zaldalor.unet;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * A REFUSE response from an agent.  This is a generic response for all REQUEST type of messages.
 *
 */
public class RefuseRsp extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Stays null when the one-argument constructor is used; toString and getReason both allow for
   * that.
   */
  private String reason = null;

  /**
   * Constructs a REFUSE response.
   *
   * @param msg REQUEST message to which this is a response.
   */
  public RefuseRsp(Message msg) {
    super(msg, Performative.REFUSE);
  }

  /**
   * Constructs a REFUSE response.
   *
   * @param msg REQUEST message to which this is a response.
   * @param reason the reason for refusal
   */
  public RefuseRsp(Message msg, String reason) {
    super(msg, Performative.REFUSE);
    this.reason = reason;
  }

  /**
   * Gets reason for refusal.
   *
   * @return reason refusal, or {@code null} if none is specified.
   */
  public String getReason() {
    return reason;
  }

  @Override
  public String toString() {
    // With no reason the text is just "REFUSE", without a trailing colon.
    if (reason == null) {
      return "REFUSE";
    }
    return "REFUSE: " + reason;
  }
}
