package com.telralix.nexus.plugins.healthcheck.service.impl;

/**
 * JMX view of the health check configuration
 * (com.telralix.nexus.plugins.healthcheck:name=Configuration).
 */
public interface ConfigServiceMXBean
{
  /**
   * Returns the scan rate in files per second.
   */
  int getScanRate();

  void setScanRate(int scanRate);

  /**
   * Returns the timeout for HTTP connections to Insight in seconds, -1 for none.
   */
  int getHttpTimeout();

  void setHttpTimeout(int httpTimeout);
}
