package org.zaldalor.unet.nodeinfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.OneShotBehavior;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.SystemNtf;
import org.zaldalor.unet.Topics;
import org.zaldalor.unet.UnetAgent;
import org.zaldalor.unet.addr.AddressAllocReq;
import org.zaldalor.unet.addr.AddressAllocRsp;
import org.zaldalor.unet.addr.AddressResolution;
import org.zaldalor.unet.net.RouterParam;

/**
 * NodeInfo is an agent that maintains various configurable node attributes, however some of the
 * attribute values can be derived from other agents. In contrast to other agents providing the same
 * information, for example LocationService, NodeInfo aims to reflect configuration that is fixed
 * rather than reflect a current readable value. For example, instead of getLocation the NodeInfo
 * agent allows for the same but in addition a setLocation function to set the last known location
 * if GPS is unavailable.
 */
public class NodeInfo extends UnetAgent {

  /**
   * Agent title.
   */
  public static final String title = "Node information";

  /**
   * Agent description.
   */
  public static final String description = "Manages and maintains node information and attributes.";

  /** Local node address. **/
  private Integer address = null;

  /** Node name. **/
  private String nodeName = null;

  /** Metric coordinates relative to origin, or GPS coordinates (lat/lon). **/
  private double[] location = new double[0];

  /** Sensor depth in metres below the surface (positive downward). **/
  private Double depth = null;

  /**
   * Origin for metric location coordinates, or empty if location is in GPS coordinates (lat/lon).
   **/
  private double[] origin = new double[0];

  /**
   * Time of last location update.
   */
  private long lastLocationUpdateTime = -1;

  /**
   * Speed in m/s.
   */
  private Double speed = null;

  /**
   * Yaw in degrees clock-wise from North at time of last location update.
   */
  private Double yaw = null;

  /**
   * Yaw rate clock-wise in degrees per second.
   */
  private Double yawRate = null;

  /**
   * Rate of dive in metres per second, positive for diving and negative for surfacing.
   */
  private Double diveRate = null;

  /** Platform pitch in degrees. */
  private Double pitch = null;

  /** Platform roll in degrees. */
  private Double roll = null;

  /** Location accuracy in meters. */
  private float[] locationAccuracy = null;

  /** Stability of clock bias in parts per billion, if synchronized. */
  private Float timeStability = null;

  /**
   * Is the node allowed to move and locally maintain the current location.
   */
  private boolean mobility = false;

  /**
   * Size (in bits) of addresses to allocate.
   */
  private int addressSize = 8;

  /**
   * Is this node ready to exchange messages?
   */
  private boolean ready = false;

  /**
   * Water Sound speed
   */
  private double soundSpeed = 0;

  /**
   * Water Salinity
   */
  private double salinity = 35;

  /**
   * Water Temperature
   */
  private double waterTemperature = 27;


  /**
   * Default constructor.
   */
  public NodeInfo() {}

  /**
   * Constructs a node agent with a given address.
   *
   * @param address node address.
   */
  public NodeInfo(int address) {
    this.address = address;
    // A non-positive address leaves the name unset, so obtainAddress keeps the given address
    // without deriving a name from it.
    if (address > 0) nodeName = Integer.toString(address);
  }

  /**
   * Constructs a node agent with a given address and name.
   *
   * @param address node address.
   * @param nodeName node name.
   */
  public NodeInfo(int address, String nodeName) {
    this.address = address;
    this.nodeName = nodeName;
  }

  /**
   * Constructs a node agent with a given node name.
   *
   * @param nodeName node name.
   */
  public NodeInfo(String nodeName) {
    this.nodeName = nodeName;
    // The address is allocated with the default 8-bit size, because addressSize is not yet
    // configurable at construction time.
    this.address = AddressResolution.allocateAddress(nodeName, addressSize);
  }

  @Override
  protected void setup() {
    register(Services.NODE_INFO);
  }

  @Override
  protected void startup() {
    subscribe(topic(Topics.SYSTEM));
    paramChangeTopic = topic();
    // Address resolution runs in a behavior after startup, so the ADDRESS_RESOLUTION agent can be
    // looked up from the running container.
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

  @Override
  protected void processMessage(Message msg) {
    if (msg instanceof AddressAllocRsp) {
      final AddressAllocRsp rsp = (AddressAllocRsp) msg;
      setAddress(rsp.getAddress());
    }
    if (msg instanceof SystemNtf) {
      final SystemNtf ntf = (SystemNtf) msg;
      final Object details = ntf.getDetails();
      String s = ntf.getSender().toString()+" >> "+ntf.getDescription();
      if (details != null) s += "\n"+ntf.getDetails().toString();
      log.logp(ntf.getLevel(), null, "SystemNtf", s);
    }
  }

  private int getDefaultAddress() {
    try {
      final InetAddress ip = InetAddress.getLocalHost();
      final byte[] ipnum = ip.getAddress();
      // Uses the low 7 bits of the last IPv4 octet, so the address stays below 128 and fits the
      // 8-bit address size. The whole expression depends on getLocalHost returning an address.
      return ipnum[3] & 0x7F;
    } catch (Exception ex) {
      log.warning("Can't get IP address: " + ex);
      // Falls back to address 1 when the host address cannot be read.
      return 1;
    }
  }

  private void obtainAddress() {
    if (address == null) {
      log.info("Requesting node address lease...");
      if (nodeName != null) {
        final AgentID arp = agentForService(Services.ADDRESS_RESOLUTION);
        if (arp == null) log.warning("No ADDRESS_RESOLUTION agent available");
        else {
          final AddressAllocReq req = new AddressAllocReq(nodeName, addressSize);
          req.setRecipient(arp);
          send(req);
        }
        // try numeric name
        try {
          // A numeric name such as "12" is used directly when it fits the address size. It is set
          // now, before any allocation response arrives, and a later AddressAllocRsp overrides it
          // through setAddress.
          int n = new Integer(nodeName);
          if ((n > 0) && (n < (1 << addressSize))) address = n;
        } catch (NumberFormatException ex) {
        }
      }
      // With no name, or no usable numeric name, the address is derived from the IP address. Only
      // when no name was set is the name derived from that address.
      if (address == null) {
        address = getDefaultAddress();
        if (nodeName == null) nodeName = Integer.toString(address);
      }
    }
    log.info("Node name is " + nodeName + ", address is " + address + ", address size is "
        + addressSize + " bits");
  }

  /**
   * Sets local node address. Note that address determination occurs at startup. This method
   * provides a means to manually override the address.
   *
   * @param address node address (1-255 for 8-bit address size, 1-65535 for 16-bit address size).
   * @return active address.
   */
  public int setAddress(int address) {
    // Re-setting the same address returns early, so no change notification is sent.
    if ((this.address != null) && (this.address == address)) return address;
    if ((address > 0) && (address < (1 << addressSize))) {
      Integer old = this.address;
      this.address = address;
      log.info("Node address changed to " + address);
      String name = (old != null) ? Integer.toString(old) : null;
      // The name follows the address only when no name was set, or when the old name was just the
      // old address in decimal. A custom name is left alone.
      if (nodeName == null || (name != null && name.equals(nodeName))) {
        setNodeName(Integer.toString(this.address));
        notifyChange(NodeInfoParam.nodeName, nodeName);
      }
    }
    return (this.address != null) ? this.address : 0;
  }

  /**
   * Gets active local node address.
   *
   * @return active node address, null if not allocated.
   */
  public Integer getAddress() {
    return address;
  }

  /**
   * Sets size (in bits) of addresses to allocate. During startup, the node will attempt to obtain
   * an address with this size.
   *
   * @param size address size (8 or 16 bits). Note this is different from the address of the
   *        node, which is agreed to under the set address size.
   * @return active address size.
   */
  public int setAddressSize(int size) {
    // Shrinking is refused if the current address would not fit the new size.
    if ((size == 8 || size == 16) && (address == null || address < (1 << size))) {
      addressSize = size;
      log.info("Address size changed to " + addressSize + " bits");
    }
    return addressSize;
  }

  /**
   * Gets address size in bits.
   *
   * @return address size.
   */
  public int getAddressSize() {
    return addressSize;
  }

  /**
   * Gets node name.
   *
   * @return node name, null if not set.
   */
  public String getNodeName() {
    return nodeName;
  }

  /**
   * Sets node name.
   *
   * @param nodeName node name.
   * @return current node name.
   */
  public String setNodeName(String nodeName) {
    // Setting a null name when one is already set clears it.
    if (this.nodeName == null && nodeName == null)
      return null;
    if (this.nodeName != null && this.nodeName.equals(nodeName))
      return nodeName;

    this.nodeName = nodeName;
    try {
      int a = Integer.parseInt(this.nodeName);
      // A numeric name also becomes the address when it fits the address size. The comparison
      // unboxes address, so a null address throws here, and the exception is swallowed along with
      // parse failures.
      if (a > 0 && a < (1 << addressSize) && (a != address.intValue())) {
        setAddress(a);
        notifyChange(NodeInfoParam.address, address);
      }
    } catch (Exception ignored) {
    }

    return nodeName;
  }

  /**
   * Gets location. If speed and yaw are available, this method interpolates the location from the
   * last fixed location at the current time.
   *
   * @return 2D position in metres or 2-element latitude/longitude in degrees, empty (length 0)
   *         array if not set.
   */
  public double[] getLocation() {
    if (location.length == 0) return location;
    // Extrapolation needs a yaw. Without a yaw, a mobile node reports its last fixed location.
    if ((mobility) && (yaw != null)) return calculateMotionBasedLocation(get3DLocation());
    return get3DLocation();
  }

  private double[] calculateMotionBasedLocation(double[] location) {
    // The input array is cloned because get3DLocation may return the stored location array itself.
    final double[] p = location.clone();
    final double yaw = this.yaw * Math.PI / 180;
    final double yawRate = (this.yawRate == null) ? 0 : this.yawRate * Math.PI / 180;
    // Elapsed seconds since the last mobility update, or since mobility was turned on.
    final double T = (currentTimeMillis() - lastLocationUpdateTime) / 1000.0;
    double xscale = 1;
    double yscale = 1;
    // With no origin the location is latitude/longitude in degrees. The metre displacement is
    // scaled into degrees, using metres per degree at this latitude.
    if (origin == null || origin.length == 0) {
      // convert latitude to meters
      final double rlat = location[0] * Math.PI / 180;
      // Metres per degree of latitude and of longitude at latitude rlat. At the equator mplat is
      // about 110574 and mplong about 111319.
      final double mplat = 111132.92 - 559.82 * Math.cos(2 * rlat) + 1.175 * Math.cos(4 * rlat)
          - 0.0023 * Math.cos(6 * rlat);
      final double mplong = 111412.84 * Math.cos(rlat) - 93.5 * Math.cos(3 * rlat)
          + 0.118 * Math.cos(5 * rlat);
      xscale = 1 / mplong;
      yscale = 1 / mplat;
      // notice that lat/lon come in reversed order, we need metric order
      double t = p[0];
      p[0] = p[1];
      p[1] = t;
    }
    double s = (speed == null) ? 0 : speed;
    // A zero yaw rate would divide by zero in the arc formula below, so straight-line motion is
    // handled on its own branch.
    if (yawRate == 0) {
      // Yaw is clockwise from North: the x axis (East) takes sin(yaw) and the y axis (North)
      // cos(yaw), so yaw 0 moves along y. In geographic mode y holds the latitude after the swap
      // above, so yaw 0 is northward.
      p[0] += xscale * s * T * Math.sin(yaw);
      p[1] += yscale * s * T * Math.cos(yaw);
    } else {
      // Integrating speed along a heading that turns at a constant rate gives a circular arc. For
      // example, s = 1 m/s, yaw = 0, yawRate = pi/2 rad/s and T = 1 s move the node (1, 1)/(pi/2),
      // about (0.64, 0.64) m.
      p[0] += xscale * s * (Math.cos(yaw) - Math.cos(yawRate * T + yaw)) / yawRate;
      p[1] += yscale * s * (-Math.sin(yaw) + Math.sin(yawRate * T + yaw)) / yawRate;
    }
    // With a third coordinate present, diveRate (positive while diving) lowers the z value, since
    // z is the negated depth.
    if ((p.length > 2) && (diveRate != null)) p[2] -= diveRate * T;
    if (origin == null || origin.length == 0) {
      // notice that lat/lon come in reversed order, we need metric order
      double t = p[0];
      p[0] = p[1];
      p[1] = t;
    }
    return p;
  }

  private double[] get3DLocation() {
    if (location.length == 0) return location;
    return (depth == null) ? location
        : new double[] {location[0], location[1], -depth};
  }

  /**
   * Sets location.
   *
   * @param location 2D position in metres or 2-element latitude/longitude in degrees, or 3-element
   *        3D position in metric or spherical coordinates.
   * @return active location.
   */
  public double[] setLocation(double[] location) {
    if (location == null) location = new double[0];
    // Arrays of 1 element or more than 3 elements are ignored, and the current location is
    // returned unchanged.
    if (location.length == 1) return get3DLocation();
    if (location.length > 3) return get3DLocation();
    mobilityUpdate();
    // The comparison is against the 3D form, so re-sending an unchanged 3-element location is a
    // no-op.
    if (Arrays.equals(get3DLocation(), location)) return get3DLocation();
    if (location.length == 0 || location.length == 2)
      this.location = location;
    else {
      this.location = new double[] {location[0], location[1]};
      // Location z is height, negative below the surface, while depth is positive downward, hence
      // the negation.
      depth = -location[2];
      notifyChange(NodeInfoParam.depth, depth);
    }
    return get3DLocation();
  }

  /**
   * Sets location.
   *
   * @param location 2D position in metres or 2-element latitude/longitude in degrees, or 3-element
   *        3D position in metric or spherical coordinates.
   * @return active location.
   */
  public double[] setLocation(ArrayList<?> location) {
    double[] l = new double[location.size()];
    try {
      Arrays.setAll(l, i -> ((Number) location.get(i)).doubleValue());
    } catch (Exception ex) {
      // If any element is not a Number, the current 2D location is returned without the depth.
      return this.location;
    }
    return setLocation(l);
  }

  /**
   * Sets sensor depth.
   *
   * @param depth sensor depth in metres below the surface (positive downward).
   * @return active depth, null if not set.
   */
  public Double setDepth(Double depth) {
    // Change detection happens before mobilityUpdate, which may itself rewrite depth from the
    // extrapolated location.
    final boolean changed = !Objects.equals(this.depth, depth);
    mobilityUpdate();
    if (changed) {
      this.depth = depth;
      if (location.length > 0) notifyChange(NodeInfoParam.location, get3DLocation());
    }
    return this.depth;
  }

  /**
   * Gets sensor depth.
   *
   * @return sensor depth in metres below the surface (positive downward), null if not set.
   */
  public Double getDepth() {
    return depth;
  }

  /**
   * Gets location accuracy in metres, or null if unknown.
   *
   * @return location accuracy.
   */
  public float[] getLocationAccuracy() {
    return locationAccuracy;
  }

  /**
   * Sets location accuracy in metres, or null if unknown.
   *
   * @param accuracy location accuracy.
   * @return location accuracy.
   */
  public float[] setLocationAccuracy(float[] accuracy) {
    // An empty array is stored as null, meaning unknown.
    locationAccuracy = (accuracy == null || accuracy.length == 0) ? null : accuracy;
    notifyChange(NodeInfoParam.locationAccuracy, locationAccuracy);
    return locationAccuracy;
  }

  /**
   * Sets location accuracy in metres, or null if unknown.
   *
   * @param accuracy location accuracy.
   * @return location accuracy.
   */
  public float[] setLocationAccuracy(ArrayList<?> accuracy) {
    if (accuracy == null) return setLocationAccuracy((float[]) null);
    float[] a = new float[accuracy.size()];
    for (int i = 0; i < a.length; i++)
      a[i] = ((Number) accuracy.get(i)).floatValue();
    return setLocationAccuracy(a);
  }

  /**
   * Gets time stability in parts per billion, or null if unknown.
   *
   * @return clock drift rate (positive speeding up, negative slowing down) in parts per billion.
   */
  public Float getTimeStability() {
    return timeStability;
  }

  /**
   * Sets time stability of local clock bias in parts per billion.
   *
   * @param stability stability.
   * @return local clock drift rate (positive speeding up, negative slowing down) in parts per
   *         billion.
   */
  public Float setTimeStability(Float stability) {
    timeStability = stability;
    notifyChange(NodeInfoParam.timeStability, timeStability);
    return timeStability;
  }

  /**
   * Is the node clock synchronized?
   *
   * @return true if the node clock is synchronized and clock bias is tracked, false otherwise.
   */
  public boolean getIsSynchronized() { return false; }

  /**
   * Gets origin of Cartesian coordinates in latitude-longitude.
   *
   * @return latitude and longitude in degrees.
   */
  public double[] getOrigin() {
    return origin;
  }

  /**
   * Sets origin of Cartesian coordinates in latitude-longitude.
   *
   * @param origin latitude and longitude in degrees, or null if location is in GPS coordinates.
   * @return latitude and longitude in degrees, empty array if location is in GPS coordinates.
   */
  public double[] setOrigin(double[] origin) {
    if (origin == null || origin.length == 0) {
      this.origin = new double[0];
      return this.origin;
    }
    // An array whose length is neither 0 nor 2 is ignored, and the current origin is kept.
    if (origin.length != 2) return this.origin;
    return setOrigin(origin[0], origin[1]);
  }

  /**
   * Sets origin of Cartesian coordinates in latitude-longitude.
   *
   * @param latitude in degrees.
   * @param longitude in degrees.
   * @return latitude and longitude in degrees, empty array if location is in GPS coordinates.
   */
  public double[] setOrigin(double latitude, double longitude) {
    origin = new double[2];
    origin[0] = latitude;
    origin[1] = longitude;
    return origin;
  }

  /**
   * Sets origin of Cartesian coordinates in latitude-longitude.
   *
   * @param origin latitude and longitude in degrees, or null if location is in GPS coordinates.
   * @return latitude and longitude in degrees, empty array if location is in GPS coordinates.
   */
  public double[] setOrigin(ArrayList<?> origin) {
    if (origin == null || origin.isEmpty()) return setOrigin((double[]) null);
    if (origin.size() != 2) return this.origin;
    final double latitude = ((Number) origin.get(0)).doubleValue();
    final double longitude = ((Number) origin.get(1)).doubleValue();
    return setOrigin(latitude, longitude);
  }

  /**
   * Gets speed over ground in m/s. Only available if mobility is enabled.
   *
   * @return speed over ground in metres per second, or null if unknown or mobility is disabled.
   */
  public Double getSpeed() {
    if (!mobility) return null;
    return speed;
  }

  /**
   * Sets speed over ground in m/s. This causes the mobility update with the old speed up to this
   * point in time.
   *
   * @param speed speed over ground in metres per second
   * @return current speed
   */
  public Double setSpeed(Double speed) {
    mobilityUpdate();
    this.speed = speed;
    if (!mobility) return null;
    return speed;
  }

  /**
   * Gets direction of movement relative to North in degrees. If mobility is enabled and yawRate is
   * known, yaw is extrapolated from the time of last known update. Otherwise, this method returns
   * the last known yaw.
   *
   * @return direction of movement relative to North in degrees clock-wise from North in the range
   *         [0,360), or null if not known.
   */
  public Double getYaw() {
    if (!mobility) return yaw;
    if (yawRate == null) return yaw;
    if (yaw == null) return null;
    final double T = (currentTimeMillis() - lastLocationUpdateTime) / 1000.0;
    // Wraps into [0,360). For example, a yaw of 350 with a rate of 5 deg/s after 4 s gives 370,
    // which becomes 10.
    double y = yaw + T * yawRate;
    while (y < 0) y += 360;
    while (y >= 360) y -= 360;
    return y;
  }

  /**
   * Sets direction of movement relative to North in degrees. This causes a mobility update of
   * position.
   *
   * @param yaw direction of movement relative to North.
   * @return direction of movement relative to North in degrees clock-wise from North.
   */
  public Double setYaw(Double yaw) {
    mobilityUpdate();
    this.yaw = yaw;
    return yaw;
  }

  /**
   * Gets the yaw rate. Only available if mobility is enabled.
   *
   * @return yawRate in degrees per second.
   */
  public Double getYawRate() {
    if (!mobility) return null;
    return yawRate;
  }

  /**
   * Sets the yaw rate. This causes a mobility update of position and yaw.
   *
   * @param yawRate in degrees per second.
   * @return yawRate in degrees per second.
   */
  public Double setYawRate(Double yawRate) {
    mobilityUpdate();
    this.yawRate = yawRate;
    if (!mobility) return null;
    return yawRate;
  }

  /**
   * Gets rate of dive in metres per second. Positive for diving and negative for surfacing.
   *
   * @return rate of dive in metres per second.
   */
  public Double getDiveRate() {
    if (!mobility) return null;
    return diveRate;
  }

  /**
   * Sets rate of dive in metres per second. This causes a mobility update.
   *
   * @param diveRate rate of dive in metres per second.
   * @return rate of dive in metres per second.
   */
  public Double setDiveRate(Double diveRate) {
    mobilityUpdate();
    this.diveRate = diveRate;
    if (!mobility) return null;
    return diveRate;
  }

  /**
   * Gets mobility state.
   *
   * @return true if mobility is enabled, false otherwise.
   */
  public boolean getMobility() {
    return mobility;
  }

  /**
   * Enable/disable mobility.
   *
   * @param b whether to enable/disable mobility.
   * @return mobility state.
   */
  public boolean setMobility(boolean b) {
    // Folds the motion so far into the stored state and restarts the clock, so motion counts from
    // when mobility is turned on and the place reached stays when it is turned off.
    mobilityUpdate();
    lastLocationUpdateTime = currentTimeMillis();
    return mobility = b;
  }

  /**
   * Folds the motion extrapolated up to now into the stored location, depth and yaw, and restarts
   * the clock. Setters call this before changing speed, yaw, yaw rate or dive rate, so the old
   * values apply up to the moment of change.
   */
  private void mobilityUpdate() {
    if (!mobility) return;
    final long t = currentTimeMillis();
    // Skips the update when no time has passed, so a second call within the same millisecond does
    // not move the node again.
    if (lastLocationUpdateTime >= t) return;
    // update based on location, depth and yaw
    final double loc[] = getLocation();
    final Double y = getYaw();
    lastLocationUpdateTime = t;
    this.location = loc;
    // This check reads the field that was just assigned. A 3-element extrapolated result carries
    // depth as -z, which goes back to depth, leaving the location 2D as setLocation stores it.
    if (location.length == 3) {
      depth = -location[2];
      location = new double[] {location[0], location[1]};
    }
    yaw = y;
  }

  /**
   * Sets the platform pitch angle.
   *
   * @param pitch in degrees.
   * @return The pitch angle.
   */
  public double setPitch(double pitch) {
    this.pitch = pitch;
    return pitch;
  }

  /**
   * Gets the platform pitch angle.
   *
   * @return The pitch angle.
   */
  public Double getPitch() {
    return pitch;
  }

  /**
   * Sets the platform roll angle.
   *
   * @param roll in degrees.
   * @return The roll angle.
   */
  public Double setRoll(Double roll) {
    this.roll = roll;
    return roll;
  }

  /**
   * Gets the platform roll angle.
   *
   * @return The roll angle.
   */
  public Double getRoll() {
    return roll;
  }

  /**
   * Gets the current time.
   *
   * @return time.
   */
  public Date getTime() {
    return new Date();
  }

  /**
   * Gets the forwarding capability of the node.
   *
   * @return whether this node can forward (relay) packets to other nodes
   */
  public boolean getCanForward() {
    final AgentID router = agentForService(Services.ROUTING);
    if (router == null) return false;
    // A router that does not report the relay parameter, or reports null, counts as not
    // forwarding.
    final Boolean canForward = (Boolean) get(router, RouterParam.relay);
    if (canForward == null) return false;
    return canForward;
  }

  /**
   * Is this node ready to exchange messages?
   *
   * @return true if node is ready, false otherwise.
   */
  public boolean getReady() {
    return ready;
  }

  /**
   * Mark this node as being able to exchange messages.
   */
  public void markReady() {
    ready = true;
    notifyChange(NodeInfoParam.ready, ready);
  }

    /**
   * Gets the speed of sound underwater in m/s.
   *
   * @return the underwater sound speed in m/s
   */
  public double getSoundSpeed() {
    // A positive configured value overrides the estimate. Zero, the initial value, means estimate
    // it.
    if (soundSpeed > 0) return soundSpeed;

    // empirical estimate from water temperature, salinity and depth (10 m if depth unknown)
    double T = waterTemperature, S = salinity - 35, D = getDepth() == null ? 10 : getDepth();
    // At the defaults (T = 27, S = 0, D = 10) c is about 1539 m/s.
    double c = 1448.96 + 4.591 * T - 0.05304 * T * T + 0.0002374 * T * T * T;
    c += 1.34 * S + 0.0163 * D + 0.0000001675 * D * D;
    c += -0.01025 * T * S - 0.0000000000007139 * T * D * D * D;

    return c;
  }

  /** 
   * Sets the speed of sound underwater in m/s
   * @param soundSpeed in m/s
   * @return The underwater sound speed in m/s.
  */
  public double setSoundSpeed(double soundSpeed) {
    this.soundSpeed = soundSpeed;
    return soundSpeed;
  }

  /**
   * Gets the salinity of water.
   * @return the salinity
   */
  public double getSalinity() {
      return this.salinity;
  }

  /**
   * Sets the salinity of water.
   * @param salinity in practical salinity units
   * @return the salinity
   */
  public double setSalinity(double salinity) {
    this.salinity = salinity;
    return salinity;
  }

  /**
   * Gets the water temperature in Celsius
   * @return the water temperature in Celsius
  */
  public double getWaterTemperature() {
    return this.waterTemperature;
  }

  /**
   * Sets the water temperature in Celsius
   * @param waterTemperature in Celsius
   * @return the water temperature in Celsius
  */
  public double setWaterTemperature(double waterTemperature) {
    this.waterTemperature = waterTemperature;
    return waterTemperature;
  }
}
