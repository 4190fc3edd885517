/*
 * Tracks the node's own ongoing transmission, the reception currently being detected or decoded,
 * and the set of arriving signals, dropping entries whose end time has passed on each
 * state-changing call. detectRx sums received power from the other arrivals as interference and
 * passes the resulting SINR to the subclass detect, while keeping the worst interference level
 * seen during a reception for decodeRx to reuse. decodeRx turns the error count from the subclass
 * decode into a bit error rate. setTimestampProvider must be called before the add, cancel, detect
 * or decode methods, since housekeeping reads clock.
 */
package org.zaldalor.unet.sim.channels;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import org.zaldalor.fjage.AgentLocalRandom;
import org.zaldalor.fjage.TimestampProvider;
import org.zaldalor.unet.sim.ChannelModel;
import org.zaldalor.unet.sim.Reception;
import org.zaldalor.unet.sim.Transmission;

/**
 * Simple abstract baseband acoustic channel model.  This abstract model provides
 * reception management providing information about current transmissions and
 * receptions.  Received power, noise power, detection and decoding are left to
 * concrete subclasses.
 */
public abstract class AbstractAcousticChannel implements ChannelModel {

  protected TimestampProvider clock = null;
  protected Logger log = Logger.getLogger(getClass().getName());
  private double iper = 0;  // irreducible packet error rate
  private double bandwidth = 4*1024.0;  // Hz
  private Transmission ongoingTx = null;
  private Reception ongoingRx = null;
  private Set<Reception> arrivals = new HashSet<Reception>();
  /**
   * Interference level for the reception held in ongoingRx; it is set when a new reception starts
   * and after that only raised, and decodeRx reads it.
   */
  private double iflvl;

  @Override
  public void setTimestampProvider(TimestampProvider platform) {
    clock = platform;
  }

  @Override
  public void addTx(Transmission tx) {
    ongoingTx = tx;
    housekeeping();
  }

  @Override
  public void cancelTx(Transmission tx) {
    if (tx == ongoingTx)
      ongoingTx = null;
    housekeeping();
  }

  @Override
  public void addArrival(Reception rx) {
    arrivals.add(rx);
    housekeeping();
  }

  @Override
  public void cancelArrival(Reception rx) {
    arrivals.remove(rx);
    housekeeping();
  }

  @Override
  public boolean canNeglect(Reception rx) {
    return false;
  }

  @Override
  public boolean detectRx(Reception rx) {
    housekeeping();
    if (ongoingTx != null)
      return false;
    // Example: with no ongoing reception the field takes this value; if a reception is ongoing
    // with a stored 1.5 and the current sum is 2.0, the field rises to 2.0.
    double iflvl = getInterferencePower(rx);  // current interference from arrivals
    if (ongoingRx == null)
      this.iflvl = iflvl;  // just started receiving
    else if (iflvl > this.iflvl)
      this.iflvl = iflvl;  // something worse happened, update interference level
    // Detection uses the current interference, not the stored maximum; for example, received power
    // 10, noise 1 and interference 4 give an SINR of 2.
    double sinr = getRxPower(rx)/(getNoisePower() + iflvl);
    boolean ok = detect(rx, sinr);
    // A failed detection clears ongoingRx, so a later decodeRx for the earlier reception returns
    // 0.5.
    ongoingRx = ok ? rx : null;
    return ok;
  }

  @Override
  public float decodeRx(Reception rx) {
    housekeeping();
    // A BER of 0.5 stands for a reception that yielded no usable data.
    if (ongoingRx != rx)
      return 0.5f;  // missing preamble
    long time = clock.currentTimeMillis();
    // Example: rxTime 1000 and duration 500 checked at 1400 gives 0.5 and keeps ongoingRx, so
    // decoding can be retried after 1500.
    if (ongoingRx.getRxTime()+ongoingRx.getDuration() > time)
      return 0.5f;  // did not finish receiving reception
    ongoingRx = null;
    double sinr = getRxPower(rx)/(getNoisePower() + iflvl);
    // apply irreducible noise
    if (iper > 0 && AgentLocalRandom.current().nextDouble() < iper)
      return 0.5f;
    // BER is errors over bits; 3 errors in 300 bits gives 0.01, and with no bits any error gives
    // 0.5.
    int errors = decode(rx, sinr);
    int n = rx.getBitCount();
    if (n > 0)
      return (float)errors/n;
    return errors > 0 ? 0.5f : 0f;
  }

  public double getIrreduciblePER() {
    return iper;
  }

  public void setIrreduciblePER(double iper) {
    this.iper = iper;
  }

  public double getBandwidth() {
    return bandwidth;
  }

  public void setBandwidth(double bandwidth) {
    this.bandwidth = bandwidth;
  }

  // new methods for subclasses to implement

  protected abstract double getRxPower(Reception rx);

  protected abstract double getNoisePower();

  protected abstract boolean detect(Reception rx, double sinr);

  protected abstract int decode(Reception rx, double sinr);

  // private housekeeping

  private void housekeeping() {
    long time = clock.currentTimeMillis();
    // Entries expire at exactly their end time because of the <= comparison.
    if (ongoingTx != null && ongoingTx.getTxTime()+ongoingTx.getDuration() <= time)
      ongoingTx = null;
    Iterator<Reception> it = arrivals.iterator();
    while (it.hasNext()) {
      Reception rx = it.next();
      if (rx.getRxTime()+rx.getDuration() <= time)
        it.remove();
    }
  }

  private double getInterferencePower(Reception ignore) {
    double iflvl = 0;
    Iterator<Reception> it = arrivals.iterator();
    while (it.hasNext()) {
      Reception rx = it.next();
      // Skipping the signal being evaluated keeps it from counting as interference to itself.
      if (rx != ignore)
        iflvl += getRxPower(rx);
    }
    return iflvl;
  }

}
