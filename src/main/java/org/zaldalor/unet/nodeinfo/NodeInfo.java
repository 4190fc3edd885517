package org.zaldalor.unet.nodeinfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.unet.ParamChangeNtf;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.UnetAgent;
import org.zaldalor.unet.addr.AddressAllocReq;
import org.zaldalor.unet.addr.AddressAllocRsp;

/**
 * Simple implementation of the NodeInfo service with support for node name,
 * address, location, origin, mobility, and time. This implementation uses the
 * address resolution service to determine the node address from the node name.
 */
public class NodeInfo extends UnetAgent {

  /**
   * -1 marks the address as unknown until startup resolves it. The origin starts as an empty
   * array, not null.
   */
  private int address = -1;
  private String nodeName = null;
  private double[] location = null;
  private double[] origin = new double[0];
  private long lastLocationUpdateTime = -1;
  private double speed = 0;
  private double heading = 0;
  private double turnRate = 0;
  private double diveRate = 0;
  private boolean mobility = false;
  private boolean canForward = false;

  /**
   * Creates a NodeInfo agent. The node's address is determined by querying the
   * node name from the address resolution service. If the node name does not
   * exist in the address resolution service, the node name is used as the
   * address (assuming it is numeric). If there's still no address assigned,
   * the last byte of the node's IP address is used.
   */
  public NodeInfo() {
  }

  /**
   * Creates a NodeInfo agent with the specified address. If the address is
   * positive, the node name is set to the address.
   *
   * @param address node address.
   */
  public NodeInfo(int address) {
    this.address = address;
    if (address > 0) nodeName = Integer.toString(address);
  }

  /**
   * Creates a NodeInfo agent with the specified address and node name.
   *
   * @param address node address.
   * @param nodeName node name.
   */
  public NodeInfo(int address, String nodeName) {
    this.address = address;
    this.nodeName = nodeName;
  }

  /**
   * Creates a NodeInfo agent with the specified node name. The node's
   * address is determined by querying the address resolution service.
   *
   * @param nodeName node name.
   */
  public NodeInfo(String nodeName) {
    this.nodeName = nodeName;
  }

  @Override
  protected void setup() {
    register(Services.NODE_INFO);
  }

  @Override
  protected void startup() {
    // Resolution order: the address resolution service by name, then the name itself if it is
    // numeric in 1..126, then the last byte of the local IP address.
    if (address < 0) {
      if (nodeName != null) {
        AgentID arp = agentForService(Services.ADDRESS_RESOLUTION);
        if (arp == null) {
          log.warning("No ADDRESS_RESOLUTION agent available");
        } else {
          AddressAllocReq req = new AddressAllocReq(nodeName);
          req.setRecipient(arp);
          // A null reply means nothing came back within the timeout. The address stays -1 and the
          // fallbacks run.
          AddressAllocRsp rsp = (AddressAllocRsp)request(req, timeout);
          if (rsp == null) {
            log.warning("No response from ADDRESS_RESOLUTION agent");
          } else {
            address = rsp.getAddress();
          }
        }
        if (address < 0) {
          // fall back to a numeric node name
          try {
            Integer n = new Integer(nodeName);
            if (n > 0 && n < 127) address = n;
          } catch (NumberFormatException ex) {
          }
        }
      }
      if (address < 0) {
        address = getDefaultAddress();
        if (address > 0 && nodeName == null) {
          nodeName = Integer.toString(address);
        }
      }
    }
    log.info("Node name is "+nodeName+", address is "+address);
  }

  @Override
  protected List<Parameter> getParameterList() {
    return allOf(NodeInfoParam.class);
  }

  private int getDefaultAddress() {
    try {
      InetAddress ip = InetAddress.getLocalHost();
      byte [] ipnum = ip.getAddress();
      // Masking turns the signed byte into 0..255. Without it an octet above 127 would come out
      // negative.
      return ipnum[3] & 0xFF;
    } catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Sets the node's address.
   *
   * @param address node's address
   * @return node's address, after being set
   */
  public int setAddress(int address) {
    // Only 1..127 is stored and announced on the agent's topic. Other values change nothing and
    // send nothing.
    if (address > 0 && address < 128) {
      this.address = address;
      ParamChangeNtf ntf = new ParamChangeNtf(topic());
      ntf.set(NodeInfoParam.address, this.address);
      send(ntf);
    }
    return this.address;
  }

  public int getAddress() {
    return address;
  }

  public String getNodeName() {
    return nodeName;
  }

  public String setNodeName(String nodeName) {
    return this.nodeName = nodeName;
  }

  public double[] getLocation() {
    if (location == null) return null;
    if (!mobility) return location;
    // dead-reckon from the last update using speed, heading and turn rate
    double[] p = location.clone();
    // Converts the compass heading (0 north, clockwise) to a math angle (0 along x,
    // counter-clockwise), and negates the turn rate to match. Example: heading 90 gives yaw 0, so
    // speed 2 for 10 s adds 20 to x.
    double yaw = (90 - heading)*Math.PI/180;
    double yawRate = -turnRate*Math.PI/180;
    double T = (currentTimeMillis() - lastLocationUpdateTime)/1000.0;
    // A zero turn rate means a straight line. The arc formula below would divide by zero.
    if (yawRate == 0) {
      p[0] += speed*T*Math.cos(yaw);
      p[1] += speed*T*Math.sin(yaw);
    } else {
      p[0] += speed*(-Math.sin(yaw) + Math.sin(yawRate*T + yaw))/yawRate;
      p[1] += speed*(Math.cos(yaw) - Math.cos(yawRate*T + yaw))/yawRate;
    }
    if (p.length > 2) {
      p[2] -= diveRate*T;
    }
    return p;
  }

  public double[] setLocation(double[] location) {
    // Folds the motion so far into the stored state and restarts the clock, so the new location is
    // dead-reckoned from now.
    mobilityUpdate();
    return this.location = location;
  }

  public double[] setLocation(ArrayList<?> location) {
    double[] tmp = new double[location.size()];
    for (int i=0; i<location.size(); i++) {
      Object obj = location.get(i);
      // One non-numeric element rejects the whole list. It returns null and leaves the location
      // unchanged.
      if (!(obj instanceof Number)) return null;
      tmp[i] = ((Number)obj).doubleValue();
    }
    return setLocation(tmp);
  }

  public double[] getOrigin() {
    return origin;
  }

  public double[] setOrigin(double[] origin) {
    // Null or empty clears the origin to an empty array. Lengths other than 0, 2 or 3 are ignored
    // and the current origin is returned. Elements are copied.
    if (origin == null || origin.length == 0) {
      this.origin = new double[0];
    } else if (origin.length == 2) {
      this.origin = new double[2];
      this.origin[0] = origin[0];
      this.origin[1] = origin[1];
    } else if (origin.length == 3) {
      this.origin = new double[3];
      this.origin[0] = origin[0];
      this.origin[1] = origin[1];
      this.origin[2] = origin[2];
    }
    return this.origin;
  }

  public double[] setOrigin(double latitude, double longitude) {
    this.origin = new double[2];
    this.origin[0] = latitude;
    this.origin[1] = longitude;
    return this.origin;
  }

  public double[] setOrigin(double latitude, double longitude, float depth) {
    this.origin = new double[3];
    this.origin[0] = latitude;
    this.origin[1] = longitude;
    this.origin[2] = depth;
    return this.origin;
  }

  public double[] setOrigin(ArrayList<?> origin) {
    if (origin == null || origin.size() == 0) {
      this.origin = new double[0];
    } else if (origin.size() == 2) {
      this.origin = new double[2];
      this.origin[0] = ((Number) origin.get(0)).doubleValue();
      this.origin[1] = ((Number) origin.get(1)).doubleValue();
    } else if (origin.size() == 3) {
      this.origin = new double[3];
      this.origin[0] = ((Number) origin.get(0)).doubleValue();
      this.origin[1] = ((Number) origin.get(1)).doubleValue();
      this.origin[2] = ((Number) origin.get(2)).doubleValue();
    }
    return this.origin;
  }

  public double getSpeed() {
    if (!mobility) return 0;
    return speed;
  }

  public double setSpeed(double speed) {
    // The update runs before the new speed is stored, so time already elapsed uses the old speed.
    // The value is stored even with mobility off, but 0 is returned then.
    mobilityUpdate();
    this.speed = speed;
    if (!mobility) return 0;
    return speed;
  }

  public double getHeading() {
    if (!mobility) return 0;
    // The heading advances by turnRate per second and wraps into [0, 360). For example, 350 plus
    // 20 gives 10.
    double h = heading + ((currentTimeMillis() - lastLocationUpdateTime)/1000.0)*turnRate;
    while (h <   0) h += 360;
    while (h >= 360) h -= 360;
    return h;
  }

  public double setHeading(double heading) {
    mobilityUpdate();
    this.heading = heading;
    if (!mobility) return 0;
    return heading;
  }

  public double getTurnRate() {
    if (!mobility) return 0;
    return turnRate;
  }

  public double setTurnRate(double turnRate) {
    mobilityUpdate();
    this.turnRate = turnRate;
    if (!mobility) return 0;
    return this.turnRate;
  }

  public double getDiveRate() {
    if (!mobility) return 0;
    return diveRate;
  }

  public double setDiveRate(double diveRate) {
    mobilityUpdate();
    this.diveRate = diveRate;
    if (!mobility) return 0;
    return diveRate;
  }

  public boolean getMobility() {
    return mobility;
  }

  public boolean setMobility(boolean b) {
    // Folds the motion so far into the stored state and restarts the clock, so motion counts from
    // when mobility is turned on and the place reached stays when it is turned off.
    mobilityUpdate();
    mobility = b;
    lastLocationUpdateTime = currentTimeMillis();
    return b;
  }

  private void mobilityUpdate() {
    if (!mobility) return;
    long t = currentTimeMillis();
    if (lastLocationUpdateTime >= t) return;
    // Location and heading must be read before the timestamp moves, because both depend on the
    // time elapsed since it.
    double[] loc = getLocation();
    double h = getHeading();
    lastLocationUpdateTime = t;
    location = loc;
    heading = h;
  }

  public long getTime() {
    return currentTimeMillis();
  }

  public boolean getCanForward() {
    return canForward;
  }

  public void setCanForward(boolean canForward) {
    this.canForward = canForward;
  }
}
