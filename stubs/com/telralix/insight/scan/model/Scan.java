// Stand-in for the scanner library's scan model: one scan, its summary and configuration.
package com.telralix.insight.scan.model;

public class Scan
{
  private final ScanSummary summary = new ScanSummary();

  private final ScanConfiguration configuration = new ScanConfiguration();

  public ScanSummary getSummary() {
    return summary;
  }

  public ScanConfiguration getConfiguration() {
    return configuration;
  }
}
