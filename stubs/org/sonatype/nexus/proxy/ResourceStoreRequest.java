// Stand-in for the host's (older) request of a path in a repository, with its request context.
package org.sonatype.nexus.proxy;

import java.util.HashMap;
import java.util.Map;

public class ResourceStoreRequest
{
  private final Map<String, Object> requestContext = new HashMap<>();

  public ResourceStoreRequest(final String requestPath, final boolean localOnly, final boolean remoteOnly) {
  }

  public Map<String, Object> getRequestContext() {
    return requestContext;
  }
}
