package org.zaldalor.unet.net;

import com.google.gson.annotations.JsonAdapter;

import org.zaldalor.unet.JsonTypeAdapter;
import org.zaldalor.unet.Parameter;

/**
 * This is the list of parameters used by the routing service.
 */
@JsonAdapter(JsonTypeAdapter.class)
public enum RouterParam implements Parameter {

  /**
   * Enables automatic routing of datagrams to nodes that are one hop away.
   */
  auto1hop,

  /**
   * Default network interface to be used for routing and forwarding messages.
   */
  defaultLink

}
