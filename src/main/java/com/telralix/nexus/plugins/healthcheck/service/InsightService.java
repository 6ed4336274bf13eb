package com.telralix.nexus.plugins.healthcheck.service;

import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.rhc.RepoHealthCheckComponentDetails;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GADetailListDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailListDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.ArtifactInfo;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.MostPopularVersion;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Request methods return the raw HttpResult, and each convert method parses one of them:
 * getComponentDetails goes with convertComponentDetails, getMostPopularVersions with
 * convertMostPopularVersions, and getByComponentIdentifiers with convertArtifactInfos. Every
 * request is tied to the Nexus ID and, where one is given, a repository name. disableScan closes
 * its own result. The other request methods return theirs open to the caller.
 */
public interface InsightService {

  /**
   * Uploads a scan to insight to set up the baseline on the "next run" deltas.
   */
  HttpResult uploadScan(String repositoryName, File scanContents) throws IOException;

  /**
   * Executes a GET request to Insight to get a report on the current "next run deltas".
   */
  HttpResult getNextRunDeltas(String repositoryName) throws IOException;

  /**
   * Executes a GET request to Insight to get the latest scan report.
   */
  HttpResult getHealthCheckBundle(String repositoryName) throws IOException;

  /**
   * Disables scanning of the provided repository.
   */
  void disableScan(String repositoryName) throws IOException;

  /**
   * Executes a POST request to Insight to get the most popular versions of the provided artifacts.
   */
  HttpResult getMostPopularVersions(List<ComponentIdentifier> componentIdentifier) throws IOException;

  /**
   * Executes a POST request to Insight to get insight information (vulnerabilities and licenses) for
   * the given ComponentIdentifiers.
   */
  HttpResult getByComponentIdentifiers(List<ComponentIdentifier> componentIdentifiers, boolean includeViolations)
          throws IOException;

  /**
   * Executes a GET request to Insight to get details about the component (and its potential remediation).
   */
  HttpResult getComponentDetails(String hash, ComponentIdentifier componentIdentifier) throws IOException;

  /**
   * Parses the results from a get component details request.
   */
  RepoHealthCheckComponentDetails convertComponentDetails(HttpResult getComponentDetailsResult) throws IOException;

  /**
   * Parses the results from a most popular versions request.
   */
  List<MostPopularVersion> convertMostPopularVersions(HttpResult mostPopularVersionsResult) throws IOException;

  /**
   * Parses the results from a get artifact info request.
   */
  List<ArtifactInfo> convertArtifactInfos(HttpResult getByComponentIdentifiersResult) throws IOException;

  /**
   * Executes a POST request to Insight to get extra details (popularity) for the given GAs.
   */
  HttpResult getGAExtras(GADetailListDTO gaDetails) throws IOException;

  /**
   * Parses the results from a GA extras request.
   */
  GADetailListDTO convertGAExtras(HttpResult gaExtrasResult) throws IOException;

  /**
   * Executes a POST request to Insight to get extra details (popularity, security alerts and
   * license) for the given GAVs, the detailed version if asked for.
   */
  HttpResult getGAVExtras(GAVDetailListDTO gavDetails, boolean detailed) throws IOException;

  /**
   * Parses the results from a GAV extras request.
   */
  GAVDetailListDTO convertGAVExtras(HttpResult gavExtrasResult) throws IOException;

  /**
   * Resets the shared HTTP client, if applicable.
   */
  void resetHttpClient();
}
