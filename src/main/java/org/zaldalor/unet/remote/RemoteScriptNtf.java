package org.zaldalor.unet.remote;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Notification message related to a remote script execution,
 * sent with the performative INFORM.
 */
public class RemoteScriptNtf extends Message {
  /**
   * Fixed serial version so serialized notifications stay compatible while the field layout is
   * unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Default constructor sets the performative to INFORM.
   */
  public RemoteScriptNtf() {
    setPerformative(Performative.INFORM);
  }

  /**
   * Creates a notification in reply to an incoming request message.
   *
   * @param prevReq The previous RemoteScriptReq message.
   */
  public RemoteScriptNtf(Message prevReq) {
    // The reply constructor ties this notification to the request it answers, with INFORM as its
    // performative.
    super(prevReq, Performative.INFORM);
  }

  /**
   * to string message
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Prints only the class name and performative, because this message carries no fields of its
    // own.
    sb.append(getClass().getSimpleName() + ":" + perf.toString());
    return sb.toString();
  }
}
