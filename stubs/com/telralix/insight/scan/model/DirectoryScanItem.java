// Stand-in for the scanner library's scan model: one scanned file.
package com.telralix.insight.scan.model;

public class DirectoryScanItem
{
  private String id;

  private String path;

  private String sha1;

  private long lastAccess;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public String getSha1() {
    return sha1;
  }

  public void setSha1(final String sha1) {
    this.sha1 = sha1;
  }

  public long getLastAccess() {
    return lastAccess;
  }

  public void setLastAccess(final long lastAccess) {
    this.lastAccess = lastAccess;
  }
}
