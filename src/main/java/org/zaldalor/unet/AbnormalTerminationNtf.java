package org.zaldalor.unet;

/**
 * Notification on the lifecycle topic that an agent has terminated abnormally, so that it may be
 * respawned.
 */
public class AbnormalTerminationNtf extends AgentTerminationNtf {

  private static final long serialVersionUID = 1L;

  /**
   * Carries the same fields as a normal termination notice; only its class tells the two apart.
   */
  public AbnormalTerminationNtf(UnetAgent agent) {
    super(agent);
  }
}
