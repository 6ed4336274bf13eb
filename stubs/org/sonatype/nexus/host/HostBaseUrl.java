// Stand-in for the host's base URL manager: the base URL from the host configuration.
package org.sonatype.nexus.host;

import org.sonatype.nexus.common.app.BaseUrlManager;
import org.sonatype.nexus.web.BaseUrlHolder;

public class HostBaseUrl
    implements BaseUrlManager
{
  private final String url;

  /**
   * Also sets {@link BaseUrlHolder}; a trailing slash is dropped.
   */
  public HostBaseUrl(final String url) {
    this.url = url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    BaseUrlHolder.set(this.url);
  }

  @Override
  public String getUrl() {
    return url;
  }
}
