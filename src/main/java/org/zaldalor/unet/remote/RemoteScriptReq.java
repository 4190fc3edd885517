package org.zaldalor.unet.remote;

import java.util.ArrayList;
import java.util.List;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * Request to execute script on a remote modem sending the performative as
 * REQUEST, specifying the address of the remote node on which
 * script has to be executed.
 * By default an acknowledgement is requested ('<B>true</B>').
 */
public class RemoteScriptReq extends Message {
  private static final long serialVersionUID = 1L;
  private String scriptName;
  /**
   * Starts as an empty list, so toString prints an empty argument list unless setArgs installs
   * null.
   */
  private List<Integer> args = new ArrayList<>();
  private int to;
  /**
   * Acknowledgement is requested unless a caller clears this flag.
   */
  private boolean ackReq = true;

  /**
   * Default constructor sets the performative to REQUEST.
   */
  public RemoteScriptReq() {
    super(Performative.REQUEST);
  }

  /**
   * Gets the ack request flag.
   *
   * @return ack request flag from the request.
   */
  public boolean isAckReq() {
    return ackReq;
  }

  /**
   * Configures the flag to request acknowledgement from the remote Node.
   *
   * @param ackReq to specify if acknowledgement required by requester.
   */
  public void setAckReq(boolean ackReq) {
    this.ackReq = ackReq;
  }

  /**
   * gets the address of the destination node.
   *
   * @return destination address.
   */
  public int getTo() {
    return to;
  }

  /**
   * Sets the address the script request should be sent to.
   *
   * @param to The destination address.
   */
  public void setTo(int to) {
    this.to = to;
  }

  /**
   * Gets the name of remote script, whose execution is requested.
   *
   * @return the scriptName, fully qualified name of script.
   */
  public String getScriptName() {
    return scriptName;
  }

  /**
   * Sets the name of remote script to be executed.
   * The name shall be a full name of the script, example: xyz.py.
   *
   * @param scriptName the scriptName to set
   */
  public void setScriptName(String scriptName) {
    this.scriptName = scriptName;
  }

  /**
   * Sets the Argument list as needed for script execution.
   *
   * @param args, List of arguments to execute the script.
   */
  public void setArgs(List<Integer> args) {
    // Stores the caller's list itself, so later changes to that list show up in this request; null
    // is accepted.
    this.args = args;
  }

  /**
   * Gets the list of arguments defined for the script to be executed.
   *
   * @return this.args
   */
  public List<Integer> getArgs() {
    return args;
  }

  /**
   * to string message
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getClass().getSimpleName() + ":" + perf.toString());
    sb.append("[scriptName:" + getScriptName() + " ");
    // Guards against a null list from setArgs; when args is null the Arguments section is left
    // out.
    if (args != null) {
      sb.append("Arguments:[");
      // Unboxes each element, so a null entry in the list throws NullPointerException here.
      for (int s : args) {
        sb.append(s + " ");
      }
      sb.append("]");
    }
    sb.append("]");
    return sb.toString();
  }
}
