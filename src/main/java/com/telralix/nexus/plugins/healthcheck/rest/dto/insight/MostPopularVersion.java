package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

/**
 * The most popular version Insight knows for one of the requested components.
 */
public class MostPopularVersion
{
  private String version;

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }
}
