// Stand-in for the host's (older) settable remote connection settings.
package org.sonatype.nexus.proxy.repository;

public class DefaultRemoteConnectionSettings
    implements RemoteConnectionSettings
{
  private int connectionTimeout;

  private String queryString;

  private int retrievalRetryCount;

  private String userAgentCustomizationString;

  @Override
  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(final int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  @Override
  public String getQueryString() {
    return queryString;
  }

  public void setQueryString(final String queryString) {
    this.queryString = queryString;
  }

  @Override
  public int getRetrievalRetryCount() {
    return retrievalRetryCount;
  }

  public void setRetrievalRetryCount(final int retrievalRetryCount) {
    this.retrievalRetryCount = retrievalRetryCount;
  }

  @Override
  public String getUserAgentCustomizationString() {
    return userAgentCustomizationString;
  }

  public void setUserAgentCustomizationString(final String userAgentCustomizationString) {
    this.userAgentCustomizationString = userAgentCustomizationString;
  }
}
