// Stand-in for the host's (older) walk state: the repository, the request, the processors and a shared map.
package org.sonatype.nexus.proxy.walker;

import java.util.List;
import java.util.Map;

import org.sonatype.nexus.proxy.repository.Repository;

public interface WalkerContext
{
  Repository getRepository();

  /**
   * Values the processors share during the walk.
   */
  Map<String, Object> getContext();

  List<WalkerProcessor> getProcessors();

  /**
   * The request's throttle controller (under {@link WalkerThrottleController#CONTEXT_KEY}), or null.
   */
  WalkerThrottleController getThrottleController();

  boolean isStopped();

  /**
   * The failure that stopped the walk, or null.
   */
  Throwable getStopCause();

  void stop(Throwable cause);
}
