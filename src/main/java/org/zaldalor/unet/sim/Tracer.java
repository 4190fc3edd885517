package org.zaldalor.unet.sim;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;

import org.zaldalor.fjage.TimestampProvider;

/**
 * This class provides an abstract mechanism to trace transactions and compute
 * performance metrics for a given host, such as delay, throughput, offered
 * load and load.
 */
public abstract class Tracer {

  protected final static int ENQUEUE = 1;
  protected final static int SEND = 2;
  protected final static int RECEIVE = 3;
  protected final static int DROP = 4;

  protected PrintStream out = null;

  private TimestampProvider clock = null;

  private double warmup = 0;

  private int qCount, txCount, rxCount, dropCount;
  private double t0, t1;
  private double sumDelay;
  private double sumRxDuration, sumTxDuration, sumQDuration;
  private DecimalFormat df3 = new DecimalFormat("###0.000");

  /**
   * Sets the timestamp provider for the host.
   *
   * @param platform timestamp provider.
   */
  public void setTimestampProvider(TimestampProvider platform) {
    clock = platform;
  }

  /**
   * Sets the warmup period.  The warmup period is the initial duration after
   * the stats are reset during which no statistics are computed.
   *
   * @param seconds duration of the warm-up period in seconds.
   */
  public void setWarmup(double seconds) {
    warmup = seconds;
  }

  /**
   * Gets the warmup period.
   *
   * @return duration of the warm-up period in seconds.
   */
  public double getWarmup() {
    return warmup;
  }

  /**
   * Opens a text file for tracing.
   *
   * @param filename file name.
   * @throws IOException if the file could not be opened.
   */
  public synchronized void open(String filename) throws IOException {
    // Any earlier trace file is closed first, so reopening does not leak a stream.
    close();
    out = new PrintStream(filename);
  }

  /**
   * Closes the trace file.
   */
  public synchronized void close() {
    if (out != null)
      out.close();
    out = null;
  }

  /**
   * Begins tracing a scenario.
   *
   * @param msg comment to be added to the trace file (null if not required).
   */
  public synchronized void begin(String msg) {
    // The counters reset even when no file is open, so begin() also starts the stats window.
    if (out != null)
      print("BEGIN "+msg);
    resetStats();
  }

  /**
   * Ends tracing a scenario.
   *
   * @param msg comment to be added to the trace file (null if not required).
   */
   public synchronized void end(String msg) {
    if (out != null) {
      // The metrics are computed at the time of the call, so end() must be called at the end of
      // the measured period.
      print("STATS: q="+qCount+", t="+txCount+", r="+rxCount+", d="+dropCount+
            ", O="+df3.format(getOfferedLoad())+
            ", L="+df3.format(getLoad())+
            ", D="+df3.format(getMeanDelay())+
            ", T="+df3.format(getThroughput()));
      print("END "+msg);
    }
  }

  /**
   * Traces a packet that has been enqueued.
   *
   * @param tx transmission details.
   * @param msg comment to be added to the trace file (null if not required).
   */
  public synchronized void enqueued(Transmission tx, String msg) {
    double t = getTime();
    // Packets enqueued before the warmup ends (t1 = t0 + warmup) are never counted, even after the
    // warmup has passed.
    if (t >= t1) {
      // only data packets (type 1) are counted
      if (tx.getType() == 1) {
        qCount++;
        sumQDuration += tx.getDuration();
      }
    }
    if (out != null)
      trace(ENQUEUE, tx.getFrom(), tx, msg);
  }

  /**
   * Traces a packet that has been sent.
   *
   * @param tx transmission details.
   * @param msg comment to be added to the trace file (null if not required).
   */
  public synchronized void sent(Transmission tx, String msg) {
    double t = getTime();
    if (t >= t1) {
      if (tx.getType() == 1) {
        txCount++;
        sumTxDuration += tx.getDuration();
      }
    }
    if (out != null)
      trace(SEND, tx.getFrom(), tx, msg);
  }

  /**
   * Traces a packet that has been received.
   *
   * @param node node where packet was received (not the destination node).
   * @param rx reception details.
   * @param msg comment to be added to the trace file (null if not required).
   */
  public synchronized void received(int node, Reception rx, String msg) {
    double t = getTime();
    if (t >= t1) {
      // destination 0 means broadcast
      if (rx.getType() == 1 && (rx.getTo() == 0 || rx.getTo() == node)) {
        rxCount++;
        // The delay runs from when the first packet was enqueued at the source to when it was
        // received here, so it includes queueing time.
        sumDelay += rx.getRxTime() - rx.getEnqueueTime();
        sumRxDuration += rx.getDuration();
      }
    }
    if (out != null)
      trace(RECEIVE, node, rx, msg);
  }

  /**
   * Traces a packet that has been dropped.
   *
   * @param node node where packet was dropped (not the destination node).
   * @param rx reception details.
   * @param msg comment to be added to the trace file (null if not required).
   */
  public synchronized void dropped(int node, Transmission rx, String msg) {
    double t = getTime();
    if (t >= t1) {
      // This uses the same addressee and broadcast filter as received(), so drops and receptions
      // are comparable.
      if (rx.getType() == 1 && (rx.getTo() == 0 || rx.getTo() == node)) {
        dropCount++;
      }
    }
    if (out != null)
      trace(DROP, node, rx, msg);
  }

  /**
   * Traces the movement of a node.
   *
   * @param node node that moved.
   * @param location new location of node.
   * @param msg comment to be added to the trace file (null if not required).
   */
  public synchronized void moved(int node, double[] location, String msg) {
    if (out != null)
      track(node, location, msg);
  }

  /**
   * Traces a comment.
   *
   * @param msg comment to be added to the trace file.
   */
  public synchronized void comment(String msg) {
    if (out != null)
      print(msg);
  }

  /**
   * Resets the accumulated stats, such as delay and throughput.  This is useful
   * for example to reset the stats after a warm-up phase.
   */
  public synchronized void resetStats() {
    dropCount = 0;
    rxCount = 0;
    txCount = 0;
    qCount = 0;
    sumDelay = 0;
    sumRxDuration = 0;
    sumTxDuration = 0;
    sumQDuration = 0;
    // The window starts at the reset time, not at the first event. With warmup 100 s and a reset
    // at 50 s, counting begins at 150 s.
    t0 = getTime();
    t1 = t0 + warmup;
  }

  // public access to metrics
  public int getEnqueueCount() { return qCount; }
  public int getTxCount() { return txCount; }
  public int getRxCount() { return rxCount; }
  public int getDropCount() { return dropCount; }
  /**
   * Enqueue and receive times are in ms, so dividing by 1000 gives seconds. With rxCount of 0 this
   * is a double division by zero and yields NaN, which end() prints as it stands.
   */
  public double getMeanDelay() { return sumDelay/1000.0/rxCount; }
  public double getThroughput() {
    double t2 = getTime();
    if (t1 >= t2)
      return 0;
    // This is the fraction of time since the warmup spent receiving data packets addressed here.
    // For example, 30000 ms received over 60 s gives 0.5. It returns 0 until the clock passes t1.
    return sumRxDuration/1000.0/(t2 - t1);
  }
  public double getOfferedLoad() {
    double t2 = getTime();
    if (t1 >= t2)
      return 0;
    // Offered load uses enqueued durations, so it can exceed 1 when packets queue faster than they
    // can be sent.
    return sumQDuration/1000.0/(t2 - t1);
  }
  public double getLoad() {
    double t2 = getTime();
    if (t1 >= t2)
      return 0;
    // Load uses the durations of data packets actually sent, over the same window as throughput.
    return sumTxDuration/1000.0/(t2 - t1);
  }

  /**
   * Override the finalize method to ensure trace files are correctly closed.
   */
  @Override
  protected void finalize() {
    close();
  }

  /**
   * Get timestamp.
   * @return current time in s.
   */
  protected double getTime() {
    long t;
    if (clock != null)
      t = clock.currentTimeMillis();
    else
      t = System.currentTimeMillis();
    // Both clock sources give milliseconds, so all stats work in seconds. Without a timestamp
    // provider, the wall clock is used, which breaks simulated-time metrics.
    return t/1e3;
  }

  /**
   * Trace events.  To be implemented by subclasses.
   *
   * @param type type of event.
   * @param node node for which event occurred.
   * @param tx transmission/reception details.
   * @param msg customized message (can be null).
   */
  protected abstract void trace(int type, int node, Transmission tx, String msg);

  /**
   * Trace mobility.  To be implemented by subclasses.
   *
   * @param node node that moved.
   * @param location new location of node.
   * @param msg customized message (can be null).
   */
  protected abstract void track(int node, double[] location, String msg);

  /**
   * Trace message.  To be implemented by subclasses.
   *
   * @param msg message to print.
   */
  protected abstract void print(String msg);

}
