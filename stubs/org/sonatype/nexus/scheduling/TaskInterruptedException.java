// Stand-in for the host's exception of a task stopped by cancellation or interruption.
package org.sonatype.nexus.scheduling;

public class TaskInterruptedException
    extends RuntimeException
{
  public TaskInterruptedException(final String message, final boolean canceled) {
    super(message);
  }
}
