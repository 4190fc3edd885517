// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

import java.io.Serializable;
import java.util.UUID;

/**
 * A message exchanged between agents. Each message gets a unique ID when it is created; a reply
 * names the ID of the message it answers.
 */
public class Message implements Serializable {

  private static final long serialVersionUID = 1L;

  protected Performative perf;
  protected AgentID recipient;
  protected AgentID sender = null;
  protected String msgID = UUID.randomUUID().toString();
  protected String inReplyTo = null;
  protected Long sentAt = null;

  public Message() {
  }

  public Message(Performative perf) {
    this.perf = perf;
  }

  public Message(AgentID recipient, Performative perf) {
    this.recipient = recipient;
    this.perf = perf;
  }

  /**
   * Creates a reply to a message: it goes to the sender of that message and names its ID.
   */
  public Message(Message inReplyTo, Performative perf) {
    this(inReplyTo.getSender(), perf);
    this.inReplyTo = inReplyTo.getMessageID();
  }

  public Performative getPerformative() {
    return perf;
  }

  public void setPerformative(Performative perf) {
    this.perf = perf;
  }

  public AgentID getRecipient() {
    return recipient;
  }

  public void setRecipient(AgentID recipient) {
    this.recipient = recipient;
  }

  public AgentID getSender() {
    return sender;
  }

  public String getMessageID() {
    return msgID;
  }

  public String getInReplyTo() {
    return inReplyTo;
  }

  public Long getSentAt() {
    return sentAt;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()+"::"+perf;
  }
}
