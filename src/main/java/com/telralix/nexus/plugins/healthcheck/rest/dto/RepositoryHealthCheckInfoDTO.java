package com.telralix.nexus.plugins.healthcheck.rest.dto;

/**
 * Health check information about this instance.
 */
public class RepositoryHealthCheckInfoDTO
{
  private String nexusId;

  public String getNexusId() {
    return nexusId;
  }

  public void setNexusId(String nexusId) {
    this.nexusId = nexusId;
  }
}
