// Stand-in for the host's licensing: answers as an unlicensed instance, with the default RHC URL from a host setting.
package com.telralix.nexus.plugins.healthcheck.service.host;

import com.telralix.nexus.plugins.healthcheck.service.LicenseService;

/**
 * An unlicensed instance has no licence id, no detailed report, no search alert data and is not CLM. The default
 * Insight (RHC) URL is the host's setting given at construction.
 */
public class HostLicenseService
    implements LicenseService
{
  private final String defaultInsightUrl;

  public HostLicenseService(final String defaultInsightUrl) {
    this.defaultInsightUrl = defaultInsightUrl;
  }

  @Override
  public String getDefaultInsightUrl() {
    return defaultInsightUrl;
  }

  @Override
  public String getLicenseId() {
    return null;
  }

  @Override
  public boolean isDetailedReportSupported() {
    return false;
  }

  @Override
  public boolean isSearchAlertDataSupported() {
    return false;
  }

  @Override
  public boolean isCLM() {
    return false;
  }
}
