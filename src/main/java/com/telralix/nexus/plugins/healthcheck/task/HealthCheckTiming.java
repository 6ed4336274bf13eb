/*
 * Holds the JSON timing response: seconds until the next scan upload and the next report download;
 * either value may be null.
 */
package com.telralix.nexus.plugins.healthcheck.task;

class HealthCheckTiming
{
  private Long nextScanUpload;

  private Long nextReportDownload;

  public Long getNextScanUpload()
  {
    return nextScanUpload;
  }

  public Long getNextReportDownload()
  {
    return nextReportDownload;
  }
}
