package org.zaldalor.unet;

import java.util.HashMap;
import java.util.Map;

import org.zaldalor.fjage.Agent;
import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.WakerBehavior;

/**
 * Standard abnormal terminated agent handler. This agent may be used as a default handler for
 * abnormally terminated agents within a container.
 * When an agent terminates abnormally, it informs the default termination manager agent within its
 * container by sending an {@link org.zaldalor.unet.AbnormalTerminationNtf AbnormalTerminationNtf}
 * message.
 *
 */
public class AbnormalTerminationManager extends UnetAgent {

  public final static String title = "Abnormal termination manager";
  public final static String description =
    "Handles abnormal termination of other agents, automatically restarting agents if necessary.";

  /** Default termination handler. */
  public static final int DEFAULT = -1;

  /** Ignore and continue operations. */
  public static final int IGNORE = 0;

  /** Respawn the same agent. */
  public static final int RESPAWN = 1;

  /** Reboot the node. */
  public static final int REBOOT = 2;

  private int defaultHandling = RESPAWN;
  private int respawnDelay = 2000;
  private Map<String,Object> handling = new HashMap<String,Object>();

  /**
   * Voluntarily and abruptly dies (simulates sudden death), effecting all agents running in this container.
   * @param ex the exception that caused the terminations.
   */
  protected void die(Throwable ex) {
    log.severe("Agent "+getName()+" died: "+ex.toString()+", rebooting!");
    System.exit(0);
  }

  // called to handle death messages
  @Override
  public void processMessage(Message msg) {
    if (msg instanceof AbnormalTerminationNtf) {
      final AbnormalTerminationNtf ntf = (AbnormalTerminationNtf)msg;
      AgentID agentID = ntf.getAgentID();
      if (agentID == null) return;
      String aid = agentID.getName();
      // A per-agent entry overrides the default; a missing name falls back to defaultHandling,
      // which is always an Integer.
      Object h = handling.get(aid);
      if (h == null) h = defaultHandling;
      // Custom handlers are run after the same respawnDelay as respawns, from a behavior on this
      // agent rather than inside message handling.
      if (h instanceof Runnable) {
        log.warning("Agent "+aid+" died: invoking custom handler!");
        final Runnable r = (Runnable)h;
        // The delay lets the dead agent's name be released in the container before anything tries
        // to reuse it.
        add(new WakerBehavior(respawnDelay) {
          @Override
          public void onWake() {
            r.run();
          }
        });
      } else if (h instanceof Integer) {
        int mode = (Integer)h;
        // A mode outside the listed constants matches no case and is silently ignored.
        switch (mode) {
          case IGNORE:
            log.warning("Agent "+aid+" died: ignoring!");
            break;
          case RESPAWN:
            log.warning("Agent "+aid+" died: respawning!");
            add(new WakerBehavior(respawnDelay) {
              @Override
              public void onWake() {
                respawn(ntf);
              }
            });
            break;
          case REBOOT:
            log.severe("Agent ("+aid+") died: rebooting!");
            // Exits the whole JVM, taking down every agent in this container, not just the dead
            // one.
            System.exit(0);
            break;
        }
      }
    }
  }

  // called to respawn agents
  private void respawn(AbnormalTerminationNtf ntf) {
    // ntf.getAgentID() is non-null here because processMessage returns early on a null ID.
    String aid = ntf.getAgentID().getName();
    Class<?> cls = ntf.getAgentClass();
    if (cls == null) {
      log.warning("Respawn of agent "+aid+":"+ntf.getAgentClassName()+" failed: Unable to find agent class");
      return;
    }
    try {
      // Requires a public no-argument constructor; any failure, including a class cast, is only
      // logged and the agent stays dead.
      Agent agent = (Agent)cls.newInstance();
      // Re-registers under the same name so other agents can keep addressing it.
      getContainer().add(aid, agent);
    } catch (Exception ex) {
      log.warning("Respawn of agent "+aid+":"+ntf.getAgentClassName()+" failed: "+ex.toString());
    }
  }

  /**
   * Sets the delay to respawn a dead agent.
   * When an agent dies, it is respawned after the delay set using this method. The delay is 2
   * seconds by default.
   * @param delay delay in milliseconds.
   */
  public void setRespawnDelay(int delay) {
    // Zero and negative delays are ignored, keeping the previous value.
    if (delay > 0) respawnDelay = delay;
  }

  /**
   * Sets the default handling method for any abnormal terminations.
   * Options for the default handling methods are IGNORE, RESPAWN and REBOOT. The default options
   * for the default handling is RESPAWN.
   * @param h handling options
   */
  public void setDefaultTerminationHandling(int h) {
    // DEFAULT is rejected here because the default itself must name a concrete mode.
    if (h >= IGNORE && h <= REBOOT)
      defaultHandling = h;
  }

  /**
   * Sets the handling method for abnormal termination of a specific agent.
   * Handling methods may include IGNORE, RESPAWN, REBOOT and DEFAULT.
   * @param aid agent name
   * @param h handling options
   */
  public void setTerminationHandling(String aid, int h) {
    if (h >= DEFAULT && h <= REBOOT) {
      // DEFAULT removes the per-agent entry so the agent follows the default handling again.
      if (h == DEFAULT)
        handling.remove(aid);
      else
        handling.put(aid, h);
    }
  }

  /**
   * Sets the handling method for abnormal termination of a specific agent.
   * @param aid agent name
   * @param h termination handler
   */
  public void setTerminationHandling(String aid, Runnable h) {
    // A null handler is ignored; to clear a custom handler, set DEFAULT through the int overload.
    if (h != null)
      handling.put(aid, h);
  }

}
