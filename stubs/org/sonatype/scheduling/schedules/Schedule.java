// Stand-in for the host's (older) task schedule: computes the run times of a task.
package org.sonatype.scheduling.schedules;

import java.util.Date;

public interface Schedule
{
  /**
   * Returns the first run time strictly after the given time, or null when the schedule has no more runs.
   */
  Date getNextRun(Date after);
}
