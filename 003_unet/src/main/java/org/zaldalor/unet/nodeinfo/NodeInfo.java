package org.zaldalor.unet.nodeinfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.OneShotBehavior;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.ParamChangeNtf;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.UnetAgent;
import org.zaldalor.unet.addr.AddressAllocReq;
import org.zaldalor.unet.addr.AddressAllocRsp;

/**
 * Node information for nodes including static information (such as address and node name) and
 * information that is constantly updated such as the node location, time and orientation.
 */
public class NodeInfo extends UnetAgent {

  public static final String title = "Node information";
  public static final String description = "Manages and maintains node information and attributes.";

  private Integer address = null;
  private String nodeName = null;
  private double[] location = new double[0];
  private double[] origin = new double[0];
  private long lastLocationUpdateTime = -1;
  private double speed = 0, heading = 0, turnRate = 0, diveRate = 0;
  private double pitch = 0, roll = 0;
  private boolean mobility = false;
  private boolean canForward = true;
  private AgentID notify = null;
  private int addressSize = 8;

  ///////////// Constructors

  /**
   * Creates a node information instance. Make sure you set the parameters of the instance before
   * server execution begins.
   */
  public NodeInfo() {
  }

  /**
   * Creates a node information instance with the specified address.
   *
   * @param address  unique node address.
   */
  public NodeInfo(int address) {
    this.address = address;
    // Addresses 0 and below get no default name.
    if (address > 0) nodeName = Integer.toString(address);
  }

  /**
   * Creates a node information instance with the specified address and node name.
   *
   * @param address  unique node address.
   * @param nodeName node name
   */
  public NodeInfo(int address, String nodeName) {
    this.address = address;
    this.nodeName = nodeName;
  }

  /**
   * Creates a node information instance with the specified node name.
   *
   * @param nodeName node name
   */
  public NodeInfo(String nodeName) {
    this.nodeName = nodeName;
  }

  ///////////// Agent implementation

  @Override
  protected void setup() {
    // Change notifications from the setters go to this agent's topic.
    notify = topic();
    register(Services.NODE_INFO);
  }

  @Override
  protected void startup() {
    // fetch address at end of startup, as we require the ADDRESS_RESOLUTION agent to be running
    add(new OneShotBehavior() {
      @Override
      public void action() {
        obtainAddress();
      }
    });
  }

  @Override
  protected List<Parameter> getParameterList() {
    return allOf(NodeInfoParam.class);
  }

  ///////////// Private stuff

  private int getDefaultAddress() {
    try {
      InetAddress ip = InetAddress.getLocalHost();
      byte[] ipnum = ip.getAddress();
      return (ipnum[3] & 0x7F);
    } catch (Exception e) {
      log.warning("Can't get IP address: " + e.toString());
      // Falls back to address 1 when the local host address cannot be read.
      return 1;
    }
  }

  /**
   * Address resolution order: keep an explicit address; otherwise ask the ADDRESS_RESOLUTION agent
   * for one for the node name; otherwise use the name itself if it is numeric and within range;
   * otherwise derive it from the local IP address.
   */
  private void obtainAddress() {
    if (address == null) {
      if (nodeName != null) {
        AgentID arp = agentForService(Services.ADDRESS_RESOLUTION);
        if (arp == null) {
          log.warning("No ADDRESS_RESOLUTION agent available");
        } else {
          AddressAllocReq req = new AddressAllocReq(nodeName);
          req.setRecipient(arp);
          // Blocks for up to 10 s waiting for the allocation reply. A null result means a timeout
          // or no reply.
          AddressAllocRsp rsp = (AddressAllocRsp)request(req, 10000);
          if (rsp == null) {
            log.warning("No response from ADDRESS_RESOLUTION agent");
          } else {
            address = rsp.getAddress();
          }
        }
        if (address == null) {
          try {
            Integer n = new Integer(nodeName);
            // A numeric name is accepted only if it lies in 1 to 2^addressSize - 1, e.g. 1 to 255
            // for 8 bits. Non-numeric names are ignored.
            if ((n > 0) && (n < (1 << addressSize))) address = n;
          } catch (NumberFormatException e) {
          }
        }
      }
      if (address == null) {
        address = getDefaultAddress();
        if ((address != null) && (nodeName == null)) nodeName = Integer.toString(address);
      }
    }
    log.info("Node name is "+nodeName+", address is "+address+", address size is "+addressSize+" bits");
  }

  ///////////// Addressing

  /**
   * Sets a new address for the node.
   *
   * @param address unique node address to be assigned to the node.
   *
   * @return assigned address. If assignment failed, returns the old
   *         address.
   */
  public int setAddress(int address) {
    // A repeated set of the same address returns early, so no change notification is sent.
    if ((this.address != null) && (this.address.intValue() == address)) return address;
    // Valid addresses are 1 to 2^addressSize - 1. Out-of-range values leave the address unchanged
    // and return the old one.
    if ((address > 0) && (address < (1 << addressSize))) {
      Integer old = this.address;
      this.address = address;
      log.info("Node address changed to "+address);
      ParamChangeNtf ntf = new ParamChangeNtf(notify);
      ntf.set(NodeInfoParam.address, this.address);
      send(ntf);
      // The name follows the address only if there was no name, or the name was just the old
      // address as text. Custom names are kept. setNodeName() calls back into setAddress(), but
      // the equality check at the top stops the recursion.
      if ((nodeName == null) || ((old != null) && Integer.toString(old.intValue()).equals(nodeName))) setNodeName(Integer.toString(this.address.intValue()));
    }
    return this.address;
  }

  /**
   * Gets the address of this node.
   *
   * @return the address of the node.
   */
  public Integer getAddress() {
    return address;
  }

  /**
   * Sets the size of the address in bits. Allowed address sizes are 8 or 16 bits; the size
   * is only changed if there is no current assigned address, or the current address is valid
   * for the new address size.
   *
   * @param size size of the address word (8 or 16).
   *
   * @return assigned address size. If assignment failed, returns the old
   *         address size.
   */
  public int setAddressSize(int size) {
    // The size is accepted only as 8 or 16, and only if the current address fits, e.g. address 300
    // blocks a switch to 8 bits.
    if (((size == 8) || (size == 16)) && ((address == null) || (address < (1 << size)))) {
      addressSize = size;
      log.info("Address size changed to "+addressSize+" bits");
      ParamChangeNtf ntf = new ParamChangeNtf(notify);
      ntf.set(NodeInfoParam.addressSize, addressSize);
      send(ntf);
    }
    return addressSize;
  }

  /**
   * Gets the size of the address in bits.
   *
   * @return size of the address.
   */
  public int getAddressSize() {
    return addressSize;
  }

  ///////////// Node naming

  /**
   * Gets the name of the node.
   *
   * @return name of the node.
   */
  public String getNodeName() {
    return nodeName;
  }

  /**
   * Sets a new name for the node. If the name is a valid address, the node
   * address is also set to it.
   *
   * @param nodeName name of the node.
   *
   * @return assigned node name.
   */
  public String setNodeName(String nodeName) {
    // Null and equal names return without a notification.
    if ((this.nodeName == null) && (nodeName == null)) return null;
    if ((this.nodeName != null) && this.nodeName.equals(nodeName)) return nodeName;
    this.nodeName = nodeName;
    ParamChangeNtf ntf = new ParamChangeNtf(notify);
    ntf.set(NodeInfoParam.nodeName, this.nodeName);
    send(ntf);
    try {
      // A numeric name within the address range also becomes the address. Non-numeric names leave
      // the address unchanged.
      int a = Integer.parseInt(this.nodeName);
      if ((a > 0) && (a < (1 << addressSize))) setAddress(a);
    } catch (Exception ex) {}
    return nodeName;
  }

  ///////////// Location services

  /**
   * Gets the current location of the node. The location is a real vector
   * with the first component being the north coordinate (in meters or
   * latitude in degrees) and the second component being the east coordinate
   * (in meters or longitude in degrees) of the surface projection of the node.
   * If a third component exists, it represents the depth of the node (positive
   * downwards in meters).
   * <p>
   * The origin of the coordinate system is determined by the {@code origin}
   * parameter, which specifies the mapping of the location coordinates to
   * lat/long values. If
   * {@code origin} is unspecified (or length is zero),
   * the location is presumed to be in Cartesian coordinates.
   *
   * @return current node location. See {@link #getOrigin}.
   */
  public double[] getLocation() {
    if (location.length == 0) return location;
    if (!mobility) return location;
    double[] p = location.clone();
    // Converts the compass heading (clockwise from North) into a math angle (counter-clockwise
    // from the first axis), so 0° heading becomes 90° and 90° heading becomes 0°. The turn rate is
    // negated for the same reason.
    double yaw = (90-heading)*Math.PI/180;
    double yawRate = -turnRate*Math.PI/180;
    // Elapsed seconds since the last mobilityUpdate(), or since mobility was turned on.
    double T = (currentTimeMillis() - lastLocationUpdateTime)/1000.0;
    double xscale = 1, yscale = 1;

    // heading metrics are always cartesian, so we swap the latitude and longitude
    if (origin.length > 0) {
      double rlat = location[0]*Math.PI/180;
      // Meters per degree of latitude (mplat) and of longitude (mplong) at this latitude. At the
      // equator mplat is about 110574 and mplong about 111320, so 1 m/s for 1 s moves about 9e-6
      // degrees.
      double mplat = 111132.92 - 559.82*Math.cos(2*rlat) + 1.175*Math.cos(4*rlat) - 0.0023*Math.cos(6*rlat);
      double mplong = 111412.84*Math.cos(rlat) - 93.5*Math.cos(3*rlat) + 0.118*Math.cos(5*rlat);
      xscale = 1/mplong;
      yscale = 1/mplat;
      // The motion terms are Cartesian with x first, so latitude and longitude are swapped before
      // the dead reckoning and swapped back afterwards.
      double t = p[0]; p[0] = p[1]; p[1] = t;
    }

    if (yawRate == 0) {
      p[0] += xscale*speed*T*Math.cos(yaw);
      p[1] += yscale*speed*T*Math.sin(yaw);
    } else {
      // Constant speed along a constant-rate arc. Integrating speed*cos(yaw + yawRate*t) over T
      // gives speed*(sin(yaw + yawRate*T) - sin(yaw))/yawRate. The yawRate == 0 branch above is
      // needed because this formula would divide by zero there.
      p[0] += xscale*speed*(- Math.sin(yaw) + Math.sin(yawRate*T + yaw))/yawRate;
      p[1] += yscale*speed*(Math.cos(yaw) - Math.cos(yawRate*T + yaw))/yawRate;
    }
    // Depth is positive downwards, so a positive dive rate decreases the third component over
    // time.
    if (p.length > 2) p[2] -= diveRate*T;

    if (origin.length > 0) {
      double t = p[0]; p[0] = p[1]; p[1] = t;
    }
    return p;
  }

  /**
   * Sets the current location of the node.
   *
   * @param location coordinates of node location vector (2 or 3 components),
   *                 or {@code null} or empty to clear the location.
   *
   * @return current node location.
   * @see #setOrigin
   */
  public double[] setLocation(double[] location) {
    if (location == null) location = new double[0];
    if (location.length != 0) {
      // Locations with 1 or more than 3 components are rejected and the current location is
      // returned.
      if ((location.length < 2) || (location.length > 3)) return this.location;
      // Integrates pending motion first so the elapsed time is not later applied on top of the new
      // position.
      mobilityUpdate();
    }
    boolean changed = false;
    // A notification is sent only when the length or any component differs.
    if (this.location.length == location.length) {
      for (int i = 0; i < location.length; i++) {
        if (this.location[i] != location[i]) {
          changed = true;
          break;
        }
      }
    } else
      changed = true;
    if (changed) {
      this.location = location;
      ParamChangeNtf ntf = new ParamChangeNtf(notify);
      ntf.set(NodeInfoParam.location, this.location);
      send(ntf);
    }
    return this.location;
  }

  /**
   * Sets the current location of the node.
   *
   * @param location coordinates of node location vector (2 or 3 numeric components),
   *                 or empty to clear the location.
   *
   * @return current node location, or {@code null} if a component is not a number.
   * @see #setOrigin
   */
  public double[] setLocation(ArrayList<?> location) {
    double[] tmp = null;
    // An empty list leaves tmp null, which clears the location.
    if (location.size() > 0) {
      tmp = new double[location.size()];
      for (int i = 0; i < location.size(); i++) {
        Object obj = location.get(i);
        if (obj instanceof Number)
          tmp[i] = ((Number)obj).doubleValue();
        else
          return null;
      }
    }
    return setLocation(tmp);
  }

  /**
   * Gets the origin of the coordinate system used in the
   * {@link #setLocation} and {@link #getLocation} methods. If the origin has been
   * specified, that implies that the location vector represents latitude-longitude
   * values and the origin of the vector is represented a geographical location.
   *
   * @return origin coordinates of local coordinate system of node. Latitude-longitude coordinates
   *         if an origin has been set, or an empty array if unspecified.
   */
  public double[] getOrigin() {
    return origin;
  }

  /**
   * Sets the origin of the coordinate system used in the
   * {@link #setLocation} and {@link #getLocation} methods. Specifying an
   * origin implies that the location vector represents latitude-longitude
   * values and the origin of the vector is represented by the specified
   * geographical location.
   *
   * @param origin origin coordinates of local coordinate system of node, represented as {lat, lon}
   *               in decimal degrees, or {@code null} if unspecified.
   *
   * @return origin coordinates specified or current origin (if
   *         assignment failed).
   */
  public double[] setOrigin(double[] origin) {
    // Null or empty clears the origin to an empty array, which means Cartesian coordinates.
    if ((origin == null) || (origin.length == 0)) {
      this.origin = new double[0];
      ParamChangeNtf ntf = new ParamChangeNtf(notify);
      ntf.set(NodeInfoParam.origin, this.origin);
      send(ntf);
      return this.origin;
    }
    // Anything other than two components is ignored and the current origin is returned.
    if (origin.length != 2)
      return this.origin;
    else
      return setOrigin(origin[0], origin[1]);
  }

  /**
   * Sets the origin of the coordinate system used in the
   * {@link #setLocation} and {@link #getLocation} methods. Specifying an
   * origin implies that the location vector represents latitude-longitude
   * values and the origin of the vector is represented by the specified
   * geographical location.
   *
   * @param latitude latitude of origin
   * @param longitude longitude of origin
   *
   * @return origin coordinates specified.
   */
  public double[] setOrigin(double latitude, double longitude) {
    origin = new double[2];
    origin[0] = latitude;
    origin[1] = longitude;
    ParamChangeNtf ntf = new ParamChangeNtf(notify);
    ntf.set(NodeInfoParam.origin, origin);
    send(ntf);
    return origin;
  }

  /**
   * Sets the origin of the coordinate system used in the
   * {@link #setLocation} and {@link #getLocation} methods. Specifying an
   * origin implies that the location vector represents latitude-longitude
   * values and the origin of the vector is represented by the specified
   * geographical location.
   *
   * @param origin origin coordinates of local coordinate system of node, represented as {lat, lon}
   *               in decimal degrees, or {@code null} if unspecified.
   *
   * @return origin coordinates specified or current origin (if
   *         assignment failed).
   */
  public double[] setOrigin(ArrayList<?> origin) {
    if ((origin == null) || (origin.size() == 0)) return setOrigin((double[]) null);
    if (origin.size() != 2) return this.origin;
    // Throws ClassCastException if an element is not a Number.
    double latitude  = ((Number)origin.get(0)).doubleValue();
    double longitude = ((Number)origin.get(1)).doubleValue();
    return setOrigin(latitude, longitude);
  }

  ///////////// Mobility and motion

  /**
   * Gets the current speed of the node.
   *
   * @return speed in m/s, or 0 if mobility is disabled.
   */
  public double getSpeed() {
    if (!mobility) return 0;
    return speed;
  }

  /**
   * Sets the speed of the node.
   *
   * @param speed new speed in m/s.
   *
   * @return actual new speed in m/s, or 0 if mobility is disabled.
   */
  public double setSpeed(double speed) {
    // Speed is stored even when mobility is off, but it is reported as 0 until mobility is
    // enabled.
    mobilityUpdate();
    this.speed = speed;
    if (!mobility) return 0;
    return speed;
  }

  /**
   * Gets the current heading angle with respect to North direction (clockwise).
   *
   * @return heading in degrees.
   */
  public double getHeading() {
    if (!mobility) return heading;
    double T = (currentTimeMillis() - lastLocationUpdateTime)/1000.0;
    double h = heading + T*turnRate;
    // Wraps the extrapolated heading into the range [0, 360).
    for (; h < 0; h += 360);
    for (; h >= 360; h -= 360);
    return h;
  }

  /**
   * Sets the heading of the node.
   *
   * @param heading heading in degrees w.r.t. North in clock-wise
   *                direction.
   *
   * @return actual heading in degrees w.r.t. North.
   */
  public double setHeading(double heading) {
    mobilityUpdate();
    this.heading = heading;
    return heading;
  }

  /**
   * Gets the current turn rate.
   *
   * @return turn rate in deg/s, or 0 if mobility is disabled.
   */
  public double getTurnRate() {
    if (!mobility) return 0;
    return turnRate;
  }

  /**
   * Sets the turn rate. A negative turn rate corresponds to a left/port
   * turn, and a positive turn rate corresponds to a right/starboard turn.
   *
   * @param turnRate turn rate in deg/s.
   *
   * @return actual turn rate in deg/s, or 0 if mobility is disabled.
   */
  public double setTurnRate(double turnRate) {
    mobilityUpdate();
    this.turnRate = turnRate;
    if (!mobility) return 0;
    return turnRate;
  }

  /**
   * Gets the dive rate (in m/s).
   *
   * @return dive rate of the node, or 0 if mobility is disabled.
   */
  public double getDiveRate() {
    if (!mobility) return 0;
    return diveRate;
  }

  /**
   * Sets the dive rate of the node
   * @param diveRate dive rate in m/s.
   *
   * @return actual dive rate in m/s, or 0 if mobility is disabled.
   */
  public double setDiveRate(double diveRate) {
    mobilityUpdate();
    this.diveRate = diveRate;
    if (!mobility) return 0;
    return diveRate;
  }

  /**
   * Gets the mobility state.
   *
   * @return true if the node is mobile, false if stationary.
   */
  public boolean getMobility() {
    return mobility;
  }

  /**
   * Sets the mobility state.
   *
   * @param b mobility state (true for enabled, false for disabled).
   *
   * @return actual mobility state.
   */
  public boolean setMobility(boolean b) {
    // Folds the motion so far into the stored state and restarts the clock, so motion counts from
    // when mobility is turned on and the place reached stays when it is turned off.
    mobilityUpdate();
    mobility = b;
    lastLocationUpdateTime = currentTimeMillis();
    return b;
  }

  /**
   * Folds the motion elapsed since the last update into the stored location and heading, and
   * restarts the clock. Setters call this before changing speed, heading, turn rate or dive rate,
   * so the time already elapsed is integrated with the old values.
   */
  private void mobilityUpdate() {
    if (!mobility) return;
    long t = currentTimeMillis();
    // Guards against a clock that has not advanced or has gone backwards, which would give zero or
    // negative elapsed time.
    if (lastLocationUpdateTime >= t) return;
    double[] loc = getLocation();
    double h = getHeading();
    // The timestamp must be updated only after getLocation() and getHeading() have been read,
    // because both use it to compute elapsed time.
    lastLocationUpdateTime = t;
    location = loc;
    heading = h;
  }

  ///////////// Orientation

  /**
   * Sets the pitch of the node.
   *
   * @param pitch pitch of the node vertical axis with respect to global
   *              vertical axis, in radians, clockwise positive.
   *
   * @return actual pitch in radians.
   */
  public double setPitch(double pitch) {
    this.pitch = pitch;
    return pitch;
  }

  /**
   * Gets the pitch of the node.
   *
   * @return pitch in radians, clockwise positive.
   */
  public double getPitch() {
    return pitch;
  }

  /**
   * Sets the roll of the node.
   *
   * @param roll roll of the node vertical axis with respect to global
   *              vertical axis, in radians, clockwise positive.
   *
   * @return actual roll in radians.
   */
  public double setRoll(double roll) {
    this.roll = roll;
    return roll;
  }

  /**
   * Gets the roll of the node.
   *
   * @return roll in radians, clockwise positive.
   */
  public double getRoll() {
    return roll;
  }

  ///////////// Sense of time

  /**
   * Gets the local time at the node.
   *
   * @return current local node time.
   */
  public Date getTime() {
    return new Date();
  }

  ///////////// Other node information

  /**
   * Gets a flag to indicate whether the node is willing for inter-node
   * messages to be forwarded by this node.
   *
   * @return true if willing to forward messages, false otherwise or if no
   *         routing agent is available.
   */
  public boolean getCanForward() {
    // Reports false when no ROUTING agent is registered, whatever the stored flag is.
    AgentID router = agentForService(Services.ROUTING);
    if (router == null) return false;
    return canForward;
  }

  /**
   * Sets a flag to indicate whether the node is willing for inter-node
   * messages to be forwarded by this node.
   *
   * @param canForward true if willing to forward messages, false otherwise.
   */
  public void setCanForward(boolean canForward) {
    this.canForward = canForward;
  }

}
