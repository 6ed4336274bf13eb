// Stand-in for the host's task log destinations.
package org.sonatype.nexus.logging.task;

public enum TaskLogType
{
  /**
   * The task logs to its own task log only.
   */
  TASK_LOG_ONLY
}
