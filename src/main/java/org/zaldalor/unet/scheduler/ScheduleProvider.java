package org.zaldalor.unet.scheduler;

/**
 * Classes implementing this interface can provide
 * the time a shedulable provider should be executed.
 *
 */
public interface ScheduleProvider {

  /**
   * Returns the next execution date (in mm) since UNIX epoch (in UTC).
   *
   * @return the next execution date in mm since UNIX epoch, null if not execution is scheduled.
   */
  Long nextExecTime();

}
