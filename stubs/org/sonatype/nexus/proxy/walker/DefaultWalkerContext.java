// Stand-in for the host's (older) walk state for one walk of a repository.
package org.sonatype.nexus.proxy.walker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;

public class DefaultWalkerContext
    implements WalkerContext
{
  private final Repository repository;

  private final ResourceStoreRequest request;

  private final Map<String, Object> context = new HashMap<>();

  private final List<WalkerProcessor> processors = new ArrayList<>();

  private volatile boolean stopped;

  private volatile Throwable stopCause;

  public DefaultWalkerContext(final Repository repository, final ResourceStoreRequest request) {
    this.repository = checkNotNull(repository);
    this.request = checkNotNull(request);
  }

  @Override
  public Repository getRepository() {
    return repository;
  }

  @Override
  public Map<String, Object> getContext() {
    return context;
  }

  @Override
  public List<WalkerProcessor> getProcessors() {
    return processors;
  }

  @Override
  public WalkerThrottleController getThrottleController() {
    return (WalkerThrottleController) request.getRequestContext().get(WalkerThrottleController.CONTEXT_KEY);
  }

  @Override
  public boolean isStopped() {
    return stopped;
  }

  @Override
  public Throwable getStopCause() {
    return stopCause;
  }

  @Override
  public void stop(final Throwable cause) {
    stopCause = cause;
    stopped = true;
  }
}
