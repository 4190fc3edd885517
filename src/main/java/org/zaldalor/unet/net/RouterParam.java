package org.zaldalor.unet.net;

import org.zaldalor.fjage.param.Parameter;

/**
 * Configuration parameters for routing service.
 */
public enum RouterParam implements Parameter {

  /**
   * (Boolean) Parameter to enable/disable automatic one-hop route creation.
   * If true, router will create a one-hop route when a new node is discovered.
   * Request and data messages may override this setting.
   */
  auto1hop,

  /**
   * (Integer) Parameter to set/get the default link used for routing.
   */
  defaultLink,

  /**
   * (Long) Number of milliseconds after which to timeout the routing request if
   * no response is heard.
   */
  retryTimeout,

  /**
   * (Boolean) Should this node relay for other junction nodes or neighbors in networking discovery?
   * If this value is false, network routing tables are sent to other nodes with all routes leading
   * through the local node marked as unavailable.
   */
  relay
}
