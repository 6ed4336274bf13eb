package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Provides configuration access for Health Check.  Clients of this service should always used the synchronized
 * get and set methods.  The underlying configuration file could be understood to be a live configuration with this
 * service keeping an eye on it in the background and synchronizing as appropriate.  Refer to the methods themselves for
 * documentation.
 */
public interface ConfigService
{
  /**
   * Returns true if the repository is enabled for health check scans, false otherwise.
   */
  boolean isEnabled(String repositoryId);

  /**
   * Returns true if health checks have been configured for the given repository, false otherwise.
   */
  boolean isConfigured(String repositoryId);

  /**
   * Sets whether or not health check is enabled on a per-repository basis.
   */
  void setEnabled(String repositoryId, boolean enabled);

  /**
   * Returns the URL for Insight.
   */
  String getInsightUrl();

  /**
   * Returns the scan rate in files per second.
   */
  int getScanRate();

  /**
   * Returns the timeout for HTTP connections to Insight in seconds.
   */
  int getHttpTimeout();

  /**
   * Returns true if connections to Insight should use the host's trust store.
   */
  boolean getUseTrustStore();
}
