/*
 * Mutable holder for one artifact's Insight data: its GAV coordinates, popularity, creation time,
 * security alert counts by severity, license category and threat, two capping flags, age and
 * license threat level. Every field is a boxed type with a plain getter and setter, and no logic
 * links one field to another. Each field therefore stays null until its setter runs, so callers
 * must check before unboxing.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

public class ArtifactInfo
{

  private GAV gav;

  private Integer popularity;

  private Long createTime;
  
  /**
   * Kept apart from cappedAlerts: setting one of the two flags never changes the other.
   */
  private Boolean capped;
  
  /**
   * The three severity counts are stored independently and the class keeps no total, so a caller
   * wanting one must sum them and handle null counts.
   */
  private Integer criticalSecurityAlerts;
  
  private Integer severeSecurityAlerts;

  private Integer moderateSecurityAlerts;
  
  private String licenseCategoryId;
  
  private String licenseThreatName;
  
  /* Indicates whether any additional security issues with the component where not reported due to result capping */
  private Boolean cappedAlerts;

  /* Age of the component in milliseconds, computed from createTime when the answer is read */
  private Long age;

  /* License threat level derived from licenseCategoryId */
  private Integer licenseThreatLevel;

  /**
   * The accessors are named GAV in upper case, so JavaBeans introspection reports a property
   * called GAV rather than gav.
   */
  public GAV getGAV() {
    return gav;
  }

  public void setGAV(GAV gav) {
    this.gav = gav;
  }

  public Integer getPopularity() {
    return popularity;
  }

  public void setPopularity(Integer popularity) {
    this.popularity = popularity;
  }

  public Long getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Long createTime) {
    this.createTime = createTime;
  }

  public Boolean getCapped() {
    return capped;
  }

  public void setCapped(Boolean capped) {
    this.capped = capped;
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

  public String getLicenseThreatName() {
    return licenseThreatName;
  }

  public void setLicenseThreatName(String licenseThreatName) {
    this.licenseThreatName = licenseThreatName;
  }

  public Boolean getCappedAlerts() {
    return cappedAlerts;
  }

  public void setCappedAlerts(Boolean cappedAlerts) {
    this.cappedAlerts = cappedAlerts;
  }

  public Long getAge() {
    return age;
  }

  /**
   * Stores the value as given; setCreateTime does not update age, so the caller has to keep the
   * two in step.
   */
  public void setAge(Long age) {
    this.age = age;
  }

  public Integer getLicenseThreatLevel() {
    return licenseThreatLevel;
  }

  public void setLicenseThreatLevel(Integer licenseThreatLevel) {
    this.licenseThreatLevel = licenseThreatLevel;
  }

}
