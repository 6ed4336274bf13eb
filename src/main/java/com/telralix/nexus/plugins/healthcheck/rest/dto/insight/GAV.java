/*
 * A plain mutable bean of three strings with no validation. Any field may be null until it is set,
 * and GAVDetail extends it to add the Insight results.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

/**
 * Maven coordinates of an artifact as Insight reports them.
 */
public class GAV
{
  private String groupId;

  private String artifactId;

  private String version;

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public void setArtifactId(String artifactId) {
    this.artifactId = artifactId;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }
}
