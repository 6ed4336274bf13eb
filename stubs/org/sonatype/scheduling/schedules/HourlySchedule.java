// Stand-in for the host's (older) hourly schedule: runs at the start time, then every hour until the end time.
package org.sonatype.scheduling.schedules;

import java.util.Date;

import static com.google.common.base.Preconditions.checkNotNull;

public class HourlySchedule
    implements Schedule
{
  private static final long HOUR = 60 * 60 * 1000L;

  private final Date startDate;

  private final Date endDate;

  /**
   * @param endDate null for no end
   */
  public HourlySchedule(final Date startDate, final Date endDate) {
    this.startDate = checkNotNull(startDate);
    this.endDate = endDate;
  }

  @Override
  public Date getNextRun(final Date after) {
    long start = startDate.getTime();
    long next = start;
    if (after.getTime() >= start) {
      next = start + ((after.getTime() - start) / HOUR + 1) * HOUR;
    }
    if (endDate != null && next > endDate.getTime()) {
      return null;
    }
    return new Date(next);
  }
}
