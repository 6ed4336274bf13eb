// Stand-in for the scanner library's scan model: times, counts and client facts of a scan.
package com.telralix.insight.scan.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScanSummary
{
  private long startTime;

  private long endTime;

  private int files;

  private int archives;

  private int snapshots;

  /**
   * Facts about the scanning client (operating system, architecture, JRE, addresses), by name.
   */
  private final Map<String, String> client = new LinkedHashMap<>();

  /**
   * Sets the start time to now.
   */
  public void setStartTime() {
    startTime = System.currentTimeMillis();
  }

  /**
   * Sets the end time to now.
   */
  public void setEndTime() {
    endTime = System.currentTimeMillis();
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public int getFiles() {
    return files;
  }

  public void setFiles(final int files) {
    this.files = files;
  }

  public int getArchives() {
    return archives;
  }

  public void setArchives(final int archives) {
    this.archives = archives;
  }

  public int getSnapshots() {
    return snapshots;
  }

  public void setSnapshots(final int snapshots) {
    this.snapshots = snapshots;
  }

  public Map<String, String> getClient() {
    return client;
  }
}
