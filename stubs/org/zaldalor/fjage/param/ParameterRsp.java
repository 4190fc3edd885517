// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage.param;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;

/**
 * The values of the parameters that a {@link ParameterReq} asked for.
 */
public class ParameterRsp extends Message {

  private static final long serialVersionUID = 1L;

  private final Map<Parameter,Object> values = new LinkedHashMap<>();

  public ParameterRsp(Message inReplyTo) {
    super(inReplyTo, Performative.INFORM);
  }

  void set(Parameter param, Object value) {
    values.put(param, value);
  }

  public Object get(Parameter param) {
    return values.get(param);
  }

  public Set<Parameter> parameters() {
    return values.keySet();
  }

  @Override
  public String toString() {
    return super.toString()+values;
  }
}
