/*
 * Supplies license-dependent settings: the default Insight URL, the license id and feature-support
 * flags.
 */
package com.telralix.nexus.plugins.healthcheck.service;

public interface LicenseService
{
  String getDefaultInsightUrl();

  String getLicenseId();

  boolean isDetailedReportSupported();

  boolean isSearchAlertDataSupported();

  boolean isCLM();
}
