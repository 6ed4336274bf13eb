// Stand-in for the host's task base class: a configured unit of work run by the scheduler.
package org.sonatype.nexus.scheduling;

import java.util.concurrent.Callable;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class TaskSupport
    extends ComponentSupport
    implements Callable<Object>
{
  private TaskConfiguration configuration;

  public void configure(final TaskConfiguration configuration) {
    this.configuration = checkNotNull(configuration);
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public Object call() throws Exception {
    return execute();
  }

  protected abstract Object execute() throws Exception;

  public abstract String getMessage();
}
