/*
 * Keeps the old package name for parameter requests by extending the library request class. Each
 * builder override calls the superclass and then returns this, so chained calls keep this subclass
 * type.
 */
package org.zaldalor.unet;

import java.util.List;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.param.Parameter;

/**
 * This class is deprecated, and exists only for backward compatibility.
 * It is moved to org.zaldalor.fjage.param.ParameterReq.
 *
 */
@Deprecated
public class ParameterReq extends org.zaldalor.fjage.param.ParameterReq {

  private static final long serialVersionUID = 1L;

  public ParameterReq() {
  }

  public ParameterReq(AgentID aid) {
    super(aid);
  }

  @Override
  public ParameterReq get(Parameter param) {
    super.get(param);
    // Returning this instead of the superclass result keeps the narrower return type for chaining.
    return this;
  }

  @Override
  public ParameterReq get(List<? extends Parameter> param) {
    super.get(param);
    return this;
  }

  @Override
  public ParameterReq set(Parameter param, Object value) {
    super.set(param, value);
    return this;
  }
}
