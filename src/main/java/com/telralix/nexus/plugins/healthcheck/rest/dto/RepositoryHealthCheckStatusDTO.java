/*
 * A plain mutable bean with a getter and a setter for each field and no logic. Which fields get
 * set, and when, is decided by whoever fills it.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

/**
 * Health check status of one proxy repository. The status is "enabled", "disabled" or "analyzing";
 * the report fields are set only once a report server exists for the repository.
 */
public class RepositoryHealthCheckStatusDTO
{
  private String id;

  private String status;

  /**
   * This is a primitive boolean, so it reads false until it is set. The report fields below are
   * boxed instead and stay null.
   */
  private boolean detailedReportSupported;

  /**
   * Boxed, so it stays null, not zero, until it is set.
   */
  private Integer iframeHeight;

  private Integer iframeWidth;

  /**
   * The issue counts stay null rather than zero while no report exists, which lets a caller tell
   * no report apart from a report with no issues.
   */
  private Integer securityIssueCount;

  private Integer licenseIssueCount;

  private String healthCheckSummaryUrl;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public boolean isDetailedReportSupported() {
    return detailedReportSupported;
  }

  public void setDetailedReportSupported(boolean detailedReportSupported) {
    this.detailedReportSupported = detailedReportSupported;
  }

  public Integer getIframeHeight() {
    return iframeHeight;
  }

  public void setIframeHeight(Integer iframeHeight) {
    this.iframeHeight = iframeHeight;
  }

  public Integer getIframeWidth() {
    return iframeWidth;
  }

  public void setIframeWidth(Integer iframeWidth) {
    this.iframeWidth = iframeWidth;
  }

  public Integer getSecurityIssueCount() {
    return securityIssueCount;
  }

  public void setSecurityIssueCount(Integer securityIssueCount) {
    this.securityIssueCount = securityIssueCount;
  }

  public Integer getLicenseIssueCount() {
    return licenseIssueCount;
  }

  public void setLicenseIssueCount(Integer licenseIssueCount) {
    this.licenseIssueCount = licenseIssueCount;
  }

  public String getHealthCheckSummaryUrl() {
    return healthCheckSummaryUrl;
  }

  public void setHealthCheckSummaryUrl(String healthCheckSummaryUrl) {
    this.healthCheckSummaryUrl = healthCheckSummaryUrl;
  }
}
