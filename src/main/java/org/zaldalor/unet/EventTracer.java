package org.zaldalor.unet;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Traces events to the logger of this class, at level FINE. Tracing is enabled when that logger
 * is enabled at that level.
 */
public class EventTracer {

  private static final Logger log = Logger.getLogger(EventTracer.class.getName());

  public static boolean enabled() {
    return log.isLoggable(Level.FINE);
  }

  /**
   * Traces an event.
   *
   * @param name name of the agent that traces it.
   * @param stimulus message that caused the event, or null.
   * @param response message of the event.
   * @param tag group or category of the event, or null.
   */
  public static void trace(String name, Object stimulus, Object response, Object tag) {
    // Checked first so that no string is built while tracing is off.
    if (!enabled()) return;
    // Example: name "a", tag "t", stimulus s and response r give "a [t]: s -> r". A null tag or
    // null stimulus drops its part.
    log.fine(name + (tag == null ? "" : " [" + tag + "]") + ": " + (stimulus == null ? "" : stimulus + " -> ") + response);
  }
}
