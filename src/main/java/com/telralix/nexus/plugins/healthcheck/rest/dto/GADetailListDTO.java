package com.telralix.nexus.plugins.healthcheck.rest.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Request and response body of the GA details endpoint: the caller sends the group and artifact ids
 * it found, RHC answers with the same list and their popularity filled in.
 */
public class GADetailListDTO
{
  private List<GADetail> gaDetails = new ArrayList<>();

  public List<GADetail> getGaDetails() {
    return gaDetails;
  }

  public void setGaDetails(List<GADetail> gaDetails) {
    this.gaDetails = gaDetails;
  }

  /**
   * One group and artifact id; the popularity stays null until RHC sets it.
   */
  public static class GADetail
  {
    private String groupId;

    private String artifactId;

    private Integer popularity;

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

    public Integer getPopularity() {
      return popularity;
    }

    public void setPopularity(Integer popularity) {
      this.popularity = popularity;
    }
  }
}
