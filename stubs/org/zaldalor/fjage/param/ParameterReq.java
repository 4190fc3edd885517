// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * A request to get or set parameters of an agent. The index is -1 for parameters that are not
 * indexed.
 */
public class ParameterReq extends Message {

  private static final long serialVersionUID = 1L;

  /**
   * A parameter asked for: with a value to set it, or with a null value to get it.
   */
  public static class Entry implements Serializable {
    private static final long serialVersionUID = 1L;
    public Parameter param;
    public Object value;

    Entry(Parameter param, Object value) {
      this.param = param;
      this.value = value;
    }

    public Object getValue() {
      return value;
    }
  }

  protected List<Entry> requests = new ArrayList<>();
  private int index = -1;

  public ParameterReq() {
    super(Performative.REQUEST);
  }

  public ParameterReq(AgentID recipient) {
    super(recipient, Performative.REQUEST);
  }

  public ParameterReq get(Parameter param) {
    requests.add(new Entry(param, null));
    return this;
  }

  public ParameterReq get(List<? extends Parameter> params) {
    for (Parameter p: params)
      get(p);
    return this;
  }

  public ParameterReq set(Parameter param, Object value) {
    requests.add(new Entry(param, value));
    return this;
  }

  public List<Entry> requests() {
    return requests;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }
}
