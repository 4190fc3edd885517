package org.zaldalor.unet.nodeinfo;

import com.google.gson.annotations.JsonAdapter;

import org.zaldalor.unet.JsonTypeAdapter;
import org.zaldalor.fjage.param.Parameter;

/**
 * Parameters for the NodeInfo agent.
 */
@JsonAdapter(JsonTypeAdapter.class)
public enum NodeInfoParam implements Parameter {

  /**
   * Node address.
   */
  address,

  /**
   * Node name.
   */
  nodeName,

  /**
   * Coordinates of node location origin. This should be a 3 element tuple
   * [lat,lon,depth] or 2 element tuple [lat,lon].
   */
  origin,

  /**
   * Coordinates of node location with respect to the origin. This should be a 3
   * element tuple [x,y,depth].
   */
  location,

  /**
   * Accuracy of the location estimation provided by the location provider. This
   * should be in meters, and returned value should be transformed into meters
   * if returned as RMS error.
   */
  locationAccuracy,

  /**
   * Node's speed (in m/s) with respect to the location coordinates.
   */
  speed,

  /**
   * Node's heading (in degrees) with respect to the location coordinates. This
   * is such that 0 is North, 90 is East, 180 is South, and 270 is West.
   */
  heading,

  /**
   * Node's turn rate (in degrees/s) with respect to the location coordinates.
   */
  turnRate,

  /**
   * Node's dive rate (in m/s) with respect to the location coordinates.
   */
  diveRate,

  /**
   * True if this node has synchronized its time.
   */
  isSynchronized,

  /**
   * Returns the current time at the node (expressed in milliseconds since
   * January 1, 1970). While setting this parameter may not set the system time
   * if there is no privilege and/or time synchronization, it may set the logical
   * time which is returned by request to this parameter, but not by getTime().
   */
  networkTime,

  /**
   * Returns an estimate of the accuracy of node time estimation in milliseconds
   * as standard deviation.
   */
  networkTimeAccuracy,

  /**
   * Returns an estimate of clock stability in ppm.
   */
  timeStability,

  /**
   * Returns whether mobility updates are enabled for the node.
   */
  mobility,

  /**
   * Returns the system time (expressed in milliseconds since January 1, 1970).
   */
  time,

  /**
   * A flag indicating whether this node can act as a forwarder.
   */
  canForward
}
