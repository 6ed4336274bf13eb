// Stand-in for the host's (older) task scheduler.
package org.sonatype.nexus.scheduling;

import java.util.List;
import java.util.Map;

import org.sonatype.scheduling.NoSuchTaskException;
import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.schedules.Schedule;

public interface NexusScheduler
{
  /**
   * Returns a new, unscheduled task of the given type.
   */
  <T> T createTaskInstance(Class<T> taskType);

  <T> ScheduledTask<T> schedule(String name, NexusTask<T> task, Schedule schedule);

  /**
   * Applies the task's current schedule: its next run is computed again.
   */
  <T> ScheduledTask<T> updateSchedule(ScheduledTask<T> task);

  ScheduledTask<?> getTaskById(String id) throws NoSuchTaskException;

  /**
   * Every scheduled task, grouped by task type.
   */
  Map<String, List<ScheduledTask<?>>> getAllTasks();
}
