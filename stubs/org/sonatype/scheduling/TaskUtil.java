// Stand-in for the host's (older) check that the task running in the current thread may go on.
package org.sonatype.scheduling;

import org.sonatype.nexus.scheduling.CancelableHelper;

public final class TaskUtil
{
  private TaskUtil() {
  }

  /**
   * Throws when the current thread's task was canceled or the thread was interrupted.
   */
  public static void checkInterruption() {
    try {
      CancelableHelper.checkCancellation();
    }
    catch (org.sonatype.nexus.scheduling.TaskInterruptedException e) {
      throw new TaskInterruptedException(e);
    }
  }
}
