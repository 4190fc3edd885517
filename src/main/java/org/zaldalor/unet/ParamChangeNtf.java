package org.zaldalor.unet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.param.Parameter;

/**
 * Notification of new values of an agent's parameters, all at one index (-1 when not indexed).
 */
public class ParamChangeNtf extends Message {

  private static final long serialVersionUID = 1L;
  /**
   * Insertion order is kept. Setting a parameter again replaces its value but keeps its first
   * position.
   */
  private Map<Parameter,Object> values = new LinkedHashMap<>();
  private int index = -1;
  /**
   * Cleared once a read-only value is added: such a value is not state to restore.
   */
  private boolean persistent = true;

  public ParamChangeNtf(AgentID recipient) {
    super(recipient, Performative.INFORM);
  }

  public void set(Parameter p, Object v) {
    // Leaves the persistent flag as it is. Only the three-argument form can clear it.
    values.put(p, v);
  }

  public void set(Parameter p, Object v, boolean readOnly) {
    values.put(p, v);
    // Once cleared, the flag never comes back, even if the read-only value is later replaced.
    if (readOnly) persistent = false;
  }

  public Map<Parameter,Object> getParamValues() {
    // This is the live map, so changes made through it alter this notice.
    return values;
  }

  public boolean isPersistent() {
    return persistent;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + perf.toString() + "[index:" + index + " " + values + "]";
  }
}
