package com.telralix.nexus.plugins.healthcheck.rest.dto;

import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.GAV;

import java.util.ArrayList;
import java.util.List;

/**
 * Request and response body of the GAV details endpoint: the caller sends the coordinates it found,
 * RHC answers with the same list and their popularity, security alert counts and license category
 * filled in.
 */
public class GAVDetailListDTO
{
  private List<GAVDetail> gavDetails = new ArrayList<>();

  public List<GAVDetail> getGavDetails() {
    return gavDetails;
  }

  public void setGavDetails(List<GAVDetail> gavDetails) {
    this.gavDetails = gavDetails;
  }

  /**
   * One set of coordinates; the other fields stay null until RHC sets them.
   */
  public static class GAVDetail
      extends GAV
  {
    private Integer popularity;

    private Integer criticalSecurityAlerts;

    private Integer severeSecurityAlerts;

    private Integer moderateSecurityAlerts;

    private String licenseCategoryId;

    public Integer getPopularity() {
      return popularity;
    }

    public void setPopularity(Integer popularity) {
      this.popularity = popularity;
    }

    public Integer getCriticalSecurityAlerts() {
      return criticalSecurityAlerts;
    }

    public void setCriticalSecurityAlerts(Integer criticalSecurityAlerts) {
      this.criticalSecurityAlerts = criticalSecurityAlerts;
    }

    public Integer getSevereSecurityAlerts() {
      return severeSecurityAlerts;
    }

    public void setSevereSecurityAlerts(Integer severeSecurityAlerts) {
      this.severeSecurityAlerts = severeSecurityAlerts;
    }

    public Integer getModerateSecurityAlerts() {
      return moderateSecurityAlerts;
    }

    public void setModerateSecurityAlerts(Integer moderateSecurityAlerts) {
      this.moderateSecurityAlerts = moderateSecurityAlerts;
    }

    public String getLicenseCategoryId() {
      return licenseCategoryId;
    }

    public void setLicenseCategoryId(String licenseCategoryId) {
      this.licenseCategoryId = licenseCategoryId;
    }
  }
}
