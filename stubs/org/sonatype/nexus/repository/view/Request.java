// Stand-in for the host's view request.
package org.sonatype.nexus.repository.view;

import static com.google.common.base.Preconditions.checkNotNull;

public class Request
{
  private final String action;

  /**
   * @param action the HTTP method, for example "GET"
   */
  public Request(final String action) {
    this.action = checkNotNull(action);
  }

  public String getAction() {
    return action;
  }
}
