package org.zaldalor.unet.remote;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification of the progress of a remote message on its way: the text of the transport's
 * progress, delivery or failure notification.
 */
public class RemoteProgressNtf extends Message {

  private static final long serialVersionUID = 1L;
  private String text;

  public RemoteProgressNtf(AgentID recipient, String text) {
    // The text is fixed at construction, because it has no setter.
    super(recipient, Performative.INFORM);
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    // A null text prints as "null" inside the brackets.
    return getClass().getSimpleName() + ":" + perf.toString() + "[" + text + "]";
  }
}
