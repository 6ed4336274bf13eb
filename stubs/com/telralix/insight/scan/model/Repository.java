// Stand-in for the scanner library's scan model: the scanned repository of a repository manager.
package com.telralix.insight.scan.model;

public class Repository
{
  private final String instanceId;

  private final String id;

  private final String name;

  private final String format;

  private final String remoteUrl;

  /**
   * @param instanceId the repository manager's id
   * @param remoteUrl  the proxied URL; null for other than proxy repositories
   */
  public Repository(
      final String instanceId,
      final String id,
      final String name,
      final String format,
      final String remoteUrl)
  {
    this.instanceId = instanceId;
    this.id = id;
    this.name = name;
    this.format = format;
    this.remoteUrl = remoteUrl;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getFormat() {
    return format;
  }

  public String getRemoteUrl() {
    return remoteUrl;
  }
}
