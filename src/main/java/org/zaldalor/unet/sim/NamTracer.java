/*
 * Writes simulator events as NAM trace lines to the inherited output: packet events become
 * one-letter records, node positions become "n" records, and plain messages become "#" lines.
 */
package org.zaldalor.unet.sim;

/**
 * This class outputs an NS2 NAM (network animator) tracefile.
 */
public class NamTracer extends Tracer {

  private static final String abbr = "+-rd";

  @Override
  protected void trace(int event, int node, Transmission tx, String msg) {
    // Receive and drop events report the node where they happened as destination; other events
    // report the transmission's target.
    int hop = ((event == RECEIVE) || (event == DROP) ? node : tx.getTo());
    // Event code 1 selects '+', 2 selects '-', and so on; %3$d repeats the source node.
    out.printf("%c -t %f -s %d -d %d -i %d -p %d -x {%3$d.0 %d.%d -1 ------- null}%s\n",
      abbr.charAt(event-1), getTime(), tx.getFrom(), hop, tx.getID().hashCode(), tx.getType(),
      tx.getTo(), tx.getProtocol(), (msg != null ? " -y "+msg : ""));
  }

  @Override
  protected void track(int node, double[] location, String msg) {
    // A two-element location gets z 0.0; %2$d repeats the node id.
    out.printf("n -t %f -s %d -x %f -y %f -Z %f -a %2$d%s\n", getTime(), node,
       location[0], location[1], location.length > 2 ? location[2] : 0.0,
       (msg != null ? " -y "+msg : ""));
  }

  @Override
  protected void print(String msg) {
    out.printf("# %s\n", msg);
  }

}
