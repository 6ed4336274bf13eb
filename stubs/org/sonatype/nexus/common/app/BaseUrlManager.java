// Stand-in for the host's base URL manager.
package org.sonatype.nexus.common.app;

public interface BaseUrlManager
{
  String getUrl();
}
