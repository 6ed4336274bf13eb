// Stand-in for the host's (older) remote connection settings.
package org.sonatype.nexus.proxy.repository;

public interface RemoteConnectionSettings
{
  /**
   * In milliseconds.
   */
  int getConnectionTimeout();

  String getQueryString();

  int getRetrievalRetryCount();

  String getUserAgentCustomizationString();
}
