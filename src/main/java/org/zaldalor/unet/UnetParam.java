/*
 * Parameters an agent can expose, each annotated with its value schema.
 */
package org.zaldalor.unet;

import org.zaldalor.fjage.param.Parameter;

public enum UnetParam implements Parameter {
  @ParamSchema(type="int")
  queueLength,
  @ParamSchema(type="Map<String,int>",optional=true)
  statistics
}
