// Stand-in for the host's (older) request of a path in a repository, with its request context.
package org.sonatype.nexus.proxy;

import java.util.HashMap;
import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

public class ResourceStoreRequest
{
  private final String requestPath;

  private final boolean requestLocalOnly;

  private final boolean requestRemoteOnly;

  private final Map<String, Object> requestContext = new HashMap<>();

  public ResourceStoreRequest(final String requestPath, final boolean localOnly, final boolean remoteOnly) {
    this.requestPath = checkNotNull(requestPath);
    this.requestLocalOnly = localOnly;
    this.requestRemoteOnly = remoteOnly;
  }

  public String getRequestPath() {
    return requestPath;
  }

  public boolean isRequestLocalOnly() {
    return requestLocalOnly;
  }

  public boolean isRequestRemoteOnly() {
    return requestRemoteOnly;
  }

  public Map<String, Object> getRequestContext() {
    return requestContext;
  }
}
