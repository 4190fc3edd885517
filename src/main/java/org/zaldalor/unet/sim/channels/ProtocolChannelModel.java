/*
 * Decides detection and decoding from each reception's range compared with fixed distance
 * thresholds, plus optional random success probabilities. addArrival tracks only arrivals within
 * interferenceRange, and each one clears goodRx. detectRx sets goodRx only when one arrival is
 * tracked and the reception lies within communicationRange, and decodeRx returns a BER of 0 or 0.5
 * from that flag. An own transmission blocks detection and clears goodRx. setTimestampProvider
 * must be called before the add, cancel, detect or decode methods, since housekeeping reads clock.
 */
package org.zaldalor.unet.sim.channels;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.zaldalor.fjage.AgentLocalRandom;
import org.zaldalor.fjage.TimestampProvider;
import org.zaldalor.unet.sim.ChannelModel;
import org.zaldalor.unet.sim.Reception;
import org.zaldalor.unet.sim.Transmission;

/**
 * Simple protocol channel model based on communication, detection and
 * interference ranges.
 */
public class ProtocolChannelModel implements ChannelModel {

  /**
   * The three ranges are in metres and are compared with rx.getRange(); their relative order is
   * not checked.
   */
  public float communicationRange = 2000;         // m
  public float detectionRange = 2500;             // m
  public float interferenceRange = 3000;          // m
  public float pDetection = 1;                    // probability of detection
  public float pDecoding = 1;                     // probability of correct decoding
  public float soundSpeed = 1500;                 // default sound speed in m/s
  public float fc = 27E3f;                        // carrier frequency in Hz

  private Transmission ongoingTx = null;
  private Reception ongoingRx = null;
  /**
   * True while the reception in ongoingRx can still be decoded without collision.
   */
  private boolean goodRx = false;
  private Set<Reception> arrivals = new HashSet<Reception>();
  private TimestampProvider clock = null;

  @Override
  public void setTimestampProvider(TimestampProvider platform) {
    clock = platform;
  }

  @Override
  public void addTx(Transmission tx) {
    ongoingTx = tx;
    goodRx = false;
    housekeeping();
  }

  @Override
  public void cancelTx(Transmission tx) {
    if (tx == ongoingTx)
      ongoingTx = null;
    housekeeping();
  }

  @Override
  public boolean canNeglect(Reception rx) {
    // This matches addArrival, which ignores receptions beyond interferenceRange.
    return rx.getRange() > interferenceRange;
  }

  @Override
  public void addArrival(Reception rx) {
    if (rx.getRange() <= interferenceRange) {
      arrivals.add(rx);
      // A new arrival in range marks any ongoing reception as collided.
      goodRx = false;  // there is an interference
    }
    housekeeping();
  }

  @Override
  public void cancelArrival(Reception rx) {
    arrivals.remove(rx);
    housekeeping();
  }

  protected float getProbabilityDetection(Reception rx) {
    return pDetection;
  }

  @Override
  public boolean detectRx(Reception rx) {
    housekeeping();
    if (ongoingTx != null)
      return false;
    if (rx.getRange() > detectionRange)
      return false;
    // Example: arrivals at 1800 m and 2800 m make the set size 2, so goodRx is false even though
    // detection may succeed.
    goodRx = arrivals.size() == 1 && rx.getRange() <= communicationRange;
    float p = getProbabilityDetection(rx);
    boolean ok = true;
    // With p = 0.8, detection succeeds when the uniform draw is below 0.8.
    if (p < 1)
      ok = AgentLocalRandom.current().nextDouble() < p;
    ongoingRx = ok ? rx : null;
    return ok;
  }

  protected float getProbabilityDecoding(Reception rx) {
    return pDecoding;
  }

  @Override
  public float decodeRx(Reception rx) {
    housekeeping();
    if (ongoingRx != rx)
      return 0.5f;  // missing preamble
    boolean rv = goodRx;
    long time = clock.currentTimeMillis();
    // An unfinished reception fails, but unlike AbstractAcousticChannel the state is still cleared
    // below.
    if (ongoingRx.getRxTime()+ongoingRx.getDuration() > time)
      rv = false;  // did not finish receiving reception
    ongoingRx = null;
    goodRx = false;
    float p = getProbabilityDecoding(rx);
    // With p = 0.9 and a good reception, a BER of 0 is returned with probability 0.9.
    if (p != 1 && rv) {
      if (AgentLocalRandom.current().nextDouble() < p)
        return 0f;
      else
        return 0.5f;
    }
    return rv ? 0f : 0.5f;
  }

  @Override
  public float getSoundSpeed() {
    return soundSpeed;
  }

  private void housekeeping() {
    long time = clock.currentTimeMillis();
    if (ongoingTx != null && ongoingTx.getTxTime()+ongoingTx.getDuration() <= time)
      ongoingTx = null;
    Iterator<Reception> it = arrivals.iterator();
    while (it.hasNext()) {
      Reception rx = it.next();
      if (rx.getRxTime()+rx.getDuration() <= time)
        it.remove();
    }
  }

  @Override
  public float getCarrierFrequency() {
    return fc;
  }

}
