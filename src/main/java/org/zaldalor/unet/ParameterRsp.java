package org.zaldalor.unet;

import org.zaldalor.fjage.Message;

/**
 * This class is deprecated, and exists only for backward compatibility.
 * It is moved to org.zaldalor.fjage.param.ParameterRsp.
 *
 */
@Deprecated
public class ParameterRsp extends org.zaldalor.fjage.param.ParameterRsp {

  private static final long serialVersionUID = 1L;

  /**
   * Only the copy-from-message constructor is offered; it passes the message straight to the base
   * class.
   */
  public ParameterRsp(Message msg) {
    super(msg);
  }
}
