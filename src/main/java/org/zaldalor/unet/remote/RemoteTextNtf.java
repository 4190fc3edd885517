package org.zaldalor.unet.remote;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * This defines a remote notification over interface in the form of text
 * message, from a remote modem. The from address defines the address of the
 * remote node that created this message.
 * e.g. notification to the user may be an alarm or some information that
 * the remote user wants
 * the user of the local modem from the sender to be aware of.
 */
public class RemoteTextNtf extends Message {
  private static final long serialVersionUID = 1L;

  /**
   * Address of the node that sent the text; it stays 0 until set.
   */
  private int from;
  private String text;

  /**
   * Default constructor sets the performative to INFORM.
   */
  public RemoteTextNtf() {
    super(Performative.INFORM);
  }

  /**
   * gets the source address of the text message.
   *
   * @return the from address.
   */
  public int getFrom() {
    return from;
  }

  /**
   * Sets the source address of the text message, with address defined for the
   * remote node.
   *
   * @param from the from to set
   */
  public void setFrom(int from) {
    this.from = from;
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
   * Sets the text message from the remote node.
   *
   * @param text the text to set
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Format is Class:PERF[from: n text: '...'], and a null text prints as null.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getClass().getSimpleName());
    sb.append(':');
    sb.append(getPerformative().toString());
    sb.append("[from: ");
    sb.append(from);
    sb.append(" text: '");
    sb.append(text);
    sb.append("']");
    return sb.toString();
  }
}
