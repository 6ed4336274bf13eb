// Stand-in for the host's task base class: a configured, cancelable unit of work run by the scheduler.
package org.sonatype.nexus.scheduling;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class TaskSupport
    extends ComponentSupport
    implements Callable<Object>
{
  private final AtomicBoolean canceled = new AtomicBoolean();

  private TaskConfiguration configuration;

  public void configure(final TaskConfiguration configuration) {
    this.configuration = checkNotNull(configuration);
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * Asks a running task to stop: {@link CancelableHelper#checkCancellation()} throws in the task's thread.
   */
  public void cancel() {
    canceled.set(true);
  }

  /**
   * Runs {@link #execute()} with this task's cancel flag visible to {@link CancelableHelper} in this thread.
   */
  @Override
  public Object call() throws Exception {
    canceled.set(false);
    CancelableHelper.set(canceled);
    try {
      return execute();
    }
    finally {
      CancelableHelper.remove();
    }
  }

  protected abstract Object execute() throws Exception;

  public abstract String getMessage();
}
