/*
 * Talks to the Insight server over HTTP on behalf of this Nexus instance. Each request method
 * builds its URL from UrlService with the instance ID from NexusIDService and sends it through one
 * of the doGet, doPut, doPost or doDelete helpers. It returns the raw HttpResult, and the matching
 * convert method parses that result's body into DTOs with a shared Jackson mapper. Every helper
 * goes through execute, which uses one lazily created HttpClient shared by all calls.
 * resetHttpClient drops that client, on demand or when an HTTP client configuration change event
 * arrives, so the next request builds a fresh one from the manager.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.rhc.RepoHealthCheckComponentDetails;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GADetailListDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailListDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.ArtifactInfo;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.MostPopularVersion;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;
import com.telralix.nexus.plugins.healthcheck.service.UrlService;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.httpclient.config.HttpClientConfigurationChangedEvent;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class InsightServiceImpl
    extends ComponentSupport
    implements InsightService, EventAware
{
  private final ConfigService configService;

  private final UrlService urlService;

  private final NexusIDService idService;

  private final HttpClientManager httpClientManager;

  /**
   * Used both to serialize request bodies and to parse responses; the constructor sets it to
   * ignore unknown JSON properties.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Created lazily in getHttpClient and cleared in resetHttpClient, both synchronized on this
   * instance, so access goes through those two methods.
   */
  private HttpClient httpClient;

  @Inject
  public InsightServiceImpl(final ConfigService configService,
                            final UrlService urlService,
                            final NexusIDService idService,
                            final HttpClientManager httpClientManager)
  {
    this.configService = checkNotNull(configService);
    this.urlService = checkNotNull(urlService);
    this.idService = checkNotNull(idService);
    this.httpClientManager = checkNotNull(httpClientManager);
    // Response fields that the DTOs don't declare are skipped instead of failing the parse, so
    // extra fields sent by the server don't break the convert methods.
    this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  @Override
  public HttpResult uploadScan(final String repositoryName, final File scanContents)
      throws IOException
  {
    // getNextRunDeltas and disableScan use this same scan URL; only the HTTP verb differs: PUT
    // uploads the file, GET reads the deltas and DELETE disables scanning.
    return doPut(urlService.getScanUrl(idService.getNexusID(), repositoryName), scanContents);
  }

  @Override
  public HttpResult getNextRunDeltas(final String repositoryName)
      throws IOException
  {
    return doGet(urlService.getScanUrl(idService.getNexusID(), repositoryName));
  }

  @Override
  public HttpResult getHealthCheckBundle(final String repositoryName)
      throws IOException
  {
    return doGet(urlService.getReportUrl(idService.getNexusID(), repositoryName));
  }

  @Override
  public void disableScan(final String repositoryName) throws IOException {
    // No caller receives this result, so it is closed right away.
    doDelete(urlService.getScanUrl(idService.getNexusID(), repositoryName)).close();
  }

  @Override
  public HttpResult getComponentDetails(final String hash,
                                        final ComponentIdentifier componentIdentifier)
      throws IOException
  {
    return doGet(urlService.getComponentDetailsUrl(idService.getNexusID(), hash, componentIdentifier));
  }

  @Override
  public RepoHealthCheckComponentDetails convertComponentDetails(final HttpResult getComponentDetailsResult)
      throws IOException
  {
    // The body is parsed whatever the response status; an error body that isn't valid JSON for
    // this type surfaces as an IOException from Jackson.
    return mapper.readValue(getComponentDetailsResult.getInputStream(), RepoHealthCheckComponentDetails.class);
  }

  @Override
  public HttpResult getMostPopularVersions(final List<ComponentIdentifier> componentIdentifiers)
      throws IOException
  {
    return doPost(
        urlService.getMostPopularVersionsUrl(idService.getNexusID()),
        mapper.writeValueAsString(componentIdentifiers),
        ContentType.APPLICATION_JSON
    );
  }

  @Override
  public List<MostPopularVersion> convertMostPopularVersions(final HttpResult mostPopularVersionsResult)
      throws IOException
  {
    // A failed response gives an empty list, and its body is not read.
    if (mostPopularVersionsResult.isSuccess()) {
      return mapper.readValue(
          mostPopularVersionsResult.getInputStream(),
          new TypeReference<List<MostPopularVersion>>()
          {
          }
      );
    }
    return Collections.emptyList();
  }

  @Override
  public HttpResult getByComponentIdentifiers(final List<ComponentIdentifier> componentIdentifiers,
                                              final boolean includeViolations)
      throws IOException
  {
    return doPost(
        urlService.getByComponentIdentifiersUrl(idService.getNexusID(), includeViolations),
        mapper.writeValueAsString(componentIdentifiers),
        ContentType.APPLICATION_JSON
    );
  }

  @Override
  public List<ArtifactInfo> convertArtifactInfos(final HttpResult getByComponentIdentifiersResults)
      throws IOException
  {
    if (getByComponentIdentifiersResults.isSuccess()) {
      // The anonymous TypeReference subclass keeps the generic element type, so Jackson builds
      // ArtifactInfo objects instead of maps.
      List<ArtifactInfo> result =
          mapper.readValue(
              getByComponentIdentifiersResults.getInputStream(),
              new TypeReference<List<ArtifactInfo>>()
              {
              }
          );

      // Avoid NPE
      if (result != null) {
        // If create time is present, then update age of the component (in millis)
        long now = System.currentTimeMillis();
        for (ArtifactInfo info : result) {
          if (info.getCreateTime() != null) {
            // Age is the current time minus the create time, clamped at zero so a create time in
            // the future never gives a negative age; for example now 10,000 and createTime 4,000
            // give 6,000, while createTime 12,000 gives 0.
            info.setAge(Math.max(0, now - info.getCreateTime()));
          }

          // Runs for every entry, with or without a create time; a null category id leaves the
          // threat level null.
          info.setLicenseThreatLevel(mapLicenseThreat(info.getLicenseCategoryId()));
        }

        return result;
      }
    }
    // Reached when the response failed or when the body parsed to a JSON null.
    return Collections.emptyList();
  }

  @Override
  public HttpResult getGAExtras(final GADetailListDTO gaDetails) throws IOException {
    return doPost(
        urlService.getGAExtrasUrl(idService.getNexusID()),
        mapper.writeValueAsString(gaDetails),
        ContentType.APPLICATION_JSON
    );
  }

  @Override
  public GADetailListDTO convertGAExtras(final HttpResult gaExtrasResult) throws IOException {
    // Unlike the list conversions, this does not check for success and parses any body as-is.
    return mapper.readValue(gaExtrasResult.getInputStream(), GADetailListDTO.class);
  }

  @Override
  public HttpResult getGAVExtras(final GAVDetailListDTO gavDetails, final boolean detailed) throws IOException {
    return doPost(
        urlService.getGAVExtrasUrl(idService.getNexusID(), detailed),
        mapper.writeValueAsString(gavDetails),
        ContentType.APPLICATION_JSON
    );
  }

  @Override
  public GAVDetailListDTO convertGAVExtras(final HttpResult gavExtrasResult) throws IOException {
    return mapper.readValue(gavExtrasResult.getInputStream(), GAVDetailListDTO.class);
  }

  /**
   * Matches case-insensitively: COPYLEFT gives 4, WEAKCOPYLEFT gives 2, LIBERAL gives 1, and any
   * other non-null value gives 3. For example "copyleft" maps to 4, while "X" falls through to 3.
   */
  private Integer mapLicenseThreat(final String licenseThreat) {
    if (licenseThreat == null) {
      return null;
    }

    if ("COPYLEFT".equalsIgnoreCase(licenseThreat)) {
      return 4;
    }

    if ("WEAKCOPYLEFT".equalsIgnoreCase(licenseThreat)) {
      return 2;
    }

    if ("LIBERAL".equalsIgnoreCase(licenseThreat)) {
      return 1;
    }

    return 3;
  }

  private HttpResult doGet(final String url) throws IOException {
    log.debug("Calling into server ({}) with GET", url);
    HttpGet method = new HttpGet(url);
    HttpResponse response = execute(method);
    log.debug("Server responded with status {}", response.getStatusLine());
    return new HttpResultImpl(response);
  }

  private HttpResult doPut(final String url, final File contents) throws IOException {
    log.debug("Calling into server ({}) with PUT", url);
    HttpPut method = new HttpPut(url);
    // Passing a null content type means the entity itself adds no Content-Type to the PUT.
    method.setEntity(new FileEntity(contents, (ContentType) null));
    HttpResponse response = execute(method);
    log.debug("Server responded with status {}", response.getStatusLine());
    return new HttpResultImpl(response);
  }

  private HttpResult doPost(final String url, final String contents, final ContentType contentType)
      throws IOException
  {
    log.debug("Calling into server ({}) with POST", url);
    HttpPost method = new HttpPost(url);
    // The caller passes the content type; every current caller sends the mapper's JSON string as
    // APPLICATION_JSON.
    method.setEntity(new StringEntity(contents, contentType));
    HttpResponse response = execute(method);
    log.debug("Server responded with status {}", response.getStatusLine());
    return new HttpResultImpl(response);
  }

  private HttpResult doDelete(final String url) throws IOException {
    log.debug("Calling into server ({}) with DELETE", url);
    HttpDelete method = new HttpDelete(url);
    HttpResponse response = execute(method);
    log.debug("Server responded with status {}", response.getStatusLine());
    return new HttpResultImpl(response);
  }

  /**
   * Each request gets its own context, so the trust store attribute applies only to that call. The
   * configuration flag is read on every request, so a change takes effect without resetting the
   * client.
   */
  protected HttpResponse execute(final HttpUriRequest method) throws IOException {
    BasicHttpContext httpContext = new BasicHttpContext();

    // Add trust store directive
    if (configService.getUseTrustStore()) {
      httpContext.setAttribute("nexus.httpclient.ssl.trustStore", Boolean.TRUE);
    }

    return getHttpClient().execute(method, httpContext);
  }

  /**
   * Synchronized so that concurrent first calls create only one client from the manager.
   */
  protected synchronized HttpClient getHttpClient() {
    if (httpClient == null) {
      httpClient = httpClientManager.create();
    }
    return httpClient;
  }

  @Override
  public synchronized void resetHttpClient() {
    if (httpClient != null) {
      log.debug("Requesting reset of HTTP client");
      // Only the reference is cleared; requests already running keep the old client, and the next
      // getHttpClient call creates a new one.
      httpClient = null;
    }
  }

  @Subscribe
  public void on(final HttpClientConfigurationChangedEvent event) {
    // Delegates to resetHttpClient, so the next request picks up a client built from the changed
    // configuration.
    resetHttpClient();
  }
}
