// Stand-in for the host's (older) task base class: a call runs doRun.
package org.sonatype.nexus.scheduling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNexusTask<T>
    implements NexusTask<T>
{
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  private final Map<String, String> parameters = new ConcurrentHashMap<>();

  @Override
  public void addParameter(final String key, final String value) {
    parameters.put(key, value);
  }

  @Override
  public String getParameter(final String key) {
    return parameters.get(key);
  }

  @Override
  public Map<String, String> getParameters() {
    return parameters;
  }

  @Override
  public T call() throws Exception {
    logger.debug("{}: {}", getAction(), getMessage());
    return doRun();
  }

  protected abstract T doRun() throws Exception;

  protected abstract String getAction();

  protected abstract String getMessage();
}
