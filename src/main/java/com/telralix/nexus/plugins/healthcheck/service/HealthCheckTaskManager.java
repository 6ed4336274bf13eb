package com.telralix.nexus.plugins.healthcheck.service;

import java.util.List;

import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.schedules.Schedule;

/**
 * Manages scheduled health check tasks.  This is a thin wrapper around the Nexus scheduler that is convenient for
 * manipulating health check tasks.
 */
public interface HealthCheckTaskManager
{
  /**
   * Returns the task of the given repository, if any.  Returns null if no such tasks exists.
   */
  ScheduledTask<?> getTask(String repositoryId);

  /**
   * Returns all existing health check scheduled tasks.  This will never return null.
   */
  List<ScheduledTask<?>> getTasks();

  /**
   * Schedules the task with the given ID, if it does not already exist.
   * 
   * @return the scheduled task
   */
  ScheduledTask<?> scheduleTask(String repositoryId);

  /**
   * Stops the task associated with the given repository if it exists.  Otherwise, this is a no-op.
   */
  void stopTask(String repositoryId);

  /**
   * Updates the schedule of the repository's task, if any.  If reset is true, the task is also reset.
   */
  void updateTaskSchedule(String repositoryId, Schedule schedule, boolean reset);

  /**
   * Refreshes all scheduled task states to match the repository states.  This creates new tasks and deletes old ones,
   * but it will leave unmodified tasks unmodified.
   */
  void refreshTaskSchedules();

  /**
   * Examines all the health check schedules and removes any duplicates.
   */
  void removeDuplicates();

  /**
   * Configure whether or not health check should be enabled for new repositories.
   */
  void configure(boolean enable, boolean updateExisting);

  /**
   * Indicates whether health check has been configured for new repositories.
   */
  boolean isConfiguredForNewRepositories();
  
}
