package org.zaldalor.unet.remote;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * This defines a remote notification over interface in the form of text
 * message, from a remote modem with performative as REQUEST. The to address
 * defines the address of the remote node to which this has to be transmitted.
 * e.g. notification to the user may be an alarm or some information
 * that the local user wants the user on the remote modem to be aware of.
 */
public class RemoteTextReq extends Message {
  private static final long serialVersionUID = 1L;

  /**
   * Destination node address; it stays 0 until set.
   */
  private int to;
  private String text;

  /**
   * Default constructor sets the performative to REQUEST.
   */
  public RemoteTextReq() {
    super(Performative.REQUEST);
  }

  /**
   * gets the destination address of the text message.
   *
   * @return the to address.
   */
  public int getTo() {
    return to;
  }

  /**
   * Sets the destination address of the text message, with address defined for
   * the remote
   * node.
   *
   * @param to the to address to set.
   */
  public void setTo(int to) {
    this.to = to;
  }

  /**
   * the text messages, can be used for readability.
   *
   * @return the text
   */
  public String getText() {
    return text;
  }

  /**
   * sets the text field in the text messages
   *
   * @param text the text to set
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Format is Class:PERF[to: n text: '...'], and a null text prints as null.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getClass().getSimpleName());
    sb.append(':');
    sb.append(getPerformative().toString());
    sb.append("[to: ");
    sb.append(to);
    sb.append(" text: '");
    sb.append(text);
    sb.append("']");
    return sb.toString();
  }
}
