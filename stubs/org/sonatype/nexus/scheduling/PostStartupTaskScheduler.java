// Stand-in for the host's scheduler of tasks that run once the host has started.
package org.sonatype.nexus.scheduling;

public interface PostStartupTaskScheduler
{
  /**
   * Runs the configured task once after start-up (at once when start-up is already over).
   */
  void schedule(TaskConfiguration configuration);
}
