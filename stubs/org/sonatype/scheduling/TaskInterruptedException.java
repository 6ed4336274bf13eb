// Stand-in for the host's (older) exception of a task stopped before it finished.
package org.sonatype.scheduling;

public class TaskInterruptedException
    extends RuntimeException
{
  public TaskInterruptedException(final Throwable cause) {
    super(cause);
  }
}
