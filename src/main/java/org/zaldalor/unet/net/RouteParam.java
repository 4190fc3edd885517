package org.zaldalor.unet.net;

import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters for network routing.
 */
public enum RouteParam implements Parameter {

  /**
   * (read-only List<Integer>) Parameter to retrieve list of nodes currently reachable from this node.
   */
  available,

  /**
   * (read-only Integer) Parameter to retrieve current destination node address.
   */
  to,

  /**
   * (read-only Integer) Parameter to retrieve next hop node address for current destination.
   */
  nextHop,

  /**
   * (read-only Integer) Parameter to retrieve the link used for the route to a destination.
   */
  link,

  /**
   * (read-only Float) Parameter to retrieve the estimate reliability for the current route.
   */
  reliability,

  /**
   * (read-only Integer) Parameter to retrieve the number of hops from local node to a destination.
   */
  hops,

  /**
   * (read-only Float) Parameter to retrieve the data rate (in bytes/ms)
   */
  dataRate,

}
