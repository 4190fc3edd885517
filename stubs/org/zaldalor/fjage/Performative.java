// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage;

/**
 * Message performatives: the intent of a message.
 */
public enum Performative {
  REQUEST, AGREE, REFUSE, FAILURE, INFORM, CONFIRM, DISCONFIRM, QUERY_IF, NOT_UNDERSTOOD
}
