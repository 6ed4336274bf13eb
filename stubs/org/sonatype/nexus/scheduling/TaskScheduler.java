// Stand-in for the host's (newer) task scheduler.
package org.sonatype.nexus.scheduling;

public interface TaskScheduler
{
  /**
   * Returns a new configuration for a task of the given registered type.
   */
  TaskConfiguration createTaskConfigurationInstance(String typeId);
}
