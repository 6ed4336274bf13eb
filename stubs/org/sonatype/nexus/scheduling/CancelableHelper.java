// Stand-in for the host's cancellation check of the task running in the current thread.
package org.sonatype.nexus.scheduling;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelableHelper
{
  private static final ThreadLocal<AtomicBoolean> current = new ThreadLocal<>();

  private CancelableHelper() {
  }

  public static void set(final AtomicBoolean canceled) {
    current.set(canceled);
  }

  public static void remove() {
    current.remove();
  }

  /**
   * Throws when the current thread's task was canceled or the thread was interrupted.
   */
  public static void checkCancellation() {
    AtomicBoolean canceled = current.get();
    if (canceled != null && canceled.get()) {
      throw new TaskInterruptedException("Task canceled", true);
    }
    if (Thread.currentThread().isInterrupted()) {
      throw new TaskInterruptedException("Thread interrupted", false);
    }
  }
}
