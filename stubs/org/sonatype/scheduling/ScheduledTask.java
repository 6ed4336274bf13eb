// Stand-in for the host's (older) scheduled task entry: a task with its id, name and schedule.
package org.sonatype.scheduling;

import java.util.Map;
import java.util.concurrent.Callable;

import org.sonatype.scheduling.schedules.Schedule;

public interface ScheduledTask<T>
{
  String getId();

  String getName();

  Callable<T> getTask();

  Map<String, String> getTaskParams();

  void setSchedule(Schedule schedule);

  /**
   * Forgets a pending run and waits for the next run of the current schedule.
   */
  void reset();

  /**
   * Stops the task: it is removed from the scheduler and a running call is asked to stop.
   */
  void cancel();
}
