/*
 * Exposes REST endpoints that report and change health check status for proxy repositories. Both
 * GET endpoints build each entry through buildDTO. It merges report bundle properties from the web
 * server manager, the per-repository enabled flag and whether a task exists into one status
 * string, then lets each injected hook amend the result. The POST and PUT paths first require EULA
 * acceptance, which a "true" query parameter records once and which later calls find already
 * stored. POST enables the health check capability and then answers with the full list.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.telralix.nexus.plugins.healthcheck.HealthCheckConfiguration;
import com.telralix.nexus.plugins.healthcheck.internal.capability.HealthCheckCapability;
import com.telralix.nexus.plugins.healthcheck.internal.capability.HealthCheckCapabilityDescriptor;
import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckStatusDTO;
import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckStatusListDTO;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckTask;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.siesta.common.Resource;
import org.sonatype.sisu.siesta.common.error.WebApplicationMessageException;

/**
 * A singleton holds no per-request state here; each request builds its own RestUrlBuilder and
 * reads the license flag again.
 */
@Named("HealthCheckStatusResource")
@Singleton
@Path(HealthCheckStatusResource.URI)
public class HealthCheckStatusResource
    extends ComponentSupport
    implements Resource
{

  public static final String URI = "/healthcheck/healthCheckStatus";

  /**
   * Default report segment that RestUrlBuilder places in the path when the caller gives no other
   * base, e.g. ".../{id}/current/summary.html".
   */
  public static final String CURRENT_REPORT = "current";

  private final RepositoryRegistry repoRegistry;

  private final ConfigService config;
  
  private final HealthCheckTaskManager taskManager;

  private final WebServerManager webManager;

  /**
   * Applied in list order at the end of buildDTO, after the status is set, so each hook sees and
   * may change the final status.
   */
  private final List<HealthCheckStatusHook> statusHooks;

  private final EulaService eula;

  private final LicenseService license;
  
  private final CapabilityRegistry capabilityRegistry;

  @Inject
  public HealthCheckStatusResource(final RepositoryRegistry repoRegistry, final ConfigService config,
                                   final HealthCheckTaskManager taskManager, final WebServerManager webManager,
                                   final List<HealthCheckStatusHook> statusHooks, final EulaService eula,
                                   final LicenseService license, final CapabilityRegistry capabilityRegistry)
  {
    this.repoRegistry = repoRegistry;
    this.config = config;
    this.taskManager = taskManager;
    this.webManager = webManager;
    this.statusHooks = statusHooks;
    this.eula = eula;
    this.license = license;
    this.capabilityRegistry = capabilityRegistry;
  }

  @GET
  @Produces({ "application/json", "application/xml" })
  @RequiresPermissions("nexus:healthcheck:read")
  public RepositoryHealthCheckStatusListDTO list() {
    log.debug("Getting repository health check status");

    final RestUrlBuilder urlBuilder = new RestUrlBuilder();
    // Read once per request and copied into every entry, so all entries in one response agree.
    final boolean detailedReportSupported = license.isDetailedReportSupported();
    final List<ProxyRepository> proxyRepos = repoRegistry.getRepositoriesWithFacet(ProxyRepository.class);

    RepositoryHealthCheckStatusListDTO dto = new RepositoryHealthCheckStatusListDTO();

    // Passing null only reads the stored acceptance, so a GET never records acceptance.
    dto.setEulaAccepted(isEulaAccepted(null));
    dto.setConfiguredForNewRepositories(taskManager.isConfiguredForNewRepositories());

    for (final ProxyRepository proxyRepo : proxyRepos) {
      // Proxy repositories the task does not support are left out of the list rather than shown as
      // disabled.
      if (HealthCheckTask.isSupported(proxyRepo)) {
        dto.addRepository(buildDTO(proxyRepo, urlBuilder, detailedReportSupported));
      }
    }

    return dto;
  }

  @POST
  @Produces({ "application/json", "application/xml" })
  @RequiresPermissions("nexus:healthcheck:update")
  public RepositoryHealthCheckStatusListDTO enableForAll(@QueryParam("eulaAccepted") final String eulaAccepted)
      throws Exception
  {
    log.debug("Enabling repository health check for all supported repositories");
    // Throws 409 Conflict before any capability change when the EULA is neither stored nor
    // accepted by this call.
    validateEulaAcceptance(eulaAccepted);
    enableHealthCheckCapability();
    // Rebuilt from current state, so the response shows each repository's status after the
    // capability change.
    return list();
  }

  private void enableHealthCheckCapability() throws InvalidConfigurationException, IOException {
    // The same property map is used for both create and update, built from a configuration whose
    // flag is true.
    Map<String, String> capabilityProperties = new HealthCheckConfiguration(true).toProperties();
    CapabilityIdentity capabilityIdentity = findHealthCheckCapability();
    // With no existing capability, a new enabled one is added.
    if (capabilityIdentity == null) {
      capabilityRegistry.add(HealthCheckCapabilityDescriptor.TYPE, true, null, capabilityProperties);
    }
    else {
      // An existing capability is updated in place, and the task manager's configure is also
      // called directly with both flags true; the add branch makes no such call here.
      capabilityRegistry.update(capabilityIdentity, true, null, capabilityProperties);
      taskManager.configure(true, true);
    }
  }

  private CapabilityIdentity findHealthCheckCapability() {
    // Returns the id of the first registered capability whose instance is a HealthCheckCapability,
    // or null when none is registered.
    for (final CapabilityReference capabilityReference : capabilityRegistry.getAll()) {
      if (capabilityReference.capability() instanceof HealthCheckCapability) {
        return capabilityReference.context().id();
      }
    }
    return null;
  }

  @GET
  @Path("{repositoryId}")
  @Produces({ "application/json", "application/xml" })
  @RequiresPermissions("nexus:healthcheck:read")
  public RepositoryHealthCheckStatusDTO get(@PathParam("repositoryId") final String repositoryId) {
    log.debug("Getting repository health check status");

    final RestUrlBuilder urlBuilder = new RestUrlBuilder();
    final boolean detailedReportSupported = license.isDetailedReportSupported();
    // Null when no proxy repository has this id, which answers 404.
    final ProxyRepository proxyRepo =
        Iterables.find(repoRegistry.getRepositoriesWithFacet(ProxyRepository.class), new Predicate<ProxyRepository>()
        {
          @Override
          public boolean apply(@Nullable final ProxyRepository proxyRepository) {
            // Exact, case-sensitive id comparison.
            return proxyRepository.getId().equals(repositoryId);
          }
        }, null);
    if (proxyRepo == null) {
      throw new WebApplicationMessageException(Response.Status.NOT_FOUND, "No proxy repository " + repositoryId);
    }

    return buildDTO(proxyRepo, urlBuilder, detailedReportSupported);
  }

  @PUT
  @Consumes({ "application/json", "application/xml" })
  @Produces({ "application/json", "application/xml" })
  @RequiresPermissions("nexus:healthcheck:update")
  public RepositoryHealthCheckStatusDTO put(@QueryParam("eulaAccepted") final String eulaAccepted,
                                            final RepositoryHealthCheckStatusDTO dto)
  {
    // Only the exact string "enabled" enables; any other status value, including null, stops the
    // task and stores disabled.
    final boolean enabled = "enabled".equals(dto.getStatus());
    if (enabled) {
      // The EULA is checked only on the enabling path, so disabling works without it; a failed
      // check throws before the task is scheduled or the flag stored.
      validateEulaAcceptance(eulaAccepted);
      taskManager.scheduleTask(dto.getId());
    } else {
      taskManager.stopTask(dto.getId());
    }
    // Stored after the task change in both branches.
    config.setEnabled(dto.getId(), enabled);
    // Echoes the request body; the reported status is not recomputed here, and get returns the
    // computed one.
    return dto;
  }

  private RepositoryHealthCheckStatusDTO buildDTO(final ProxyRepository proxyRepo,
                                                  final RestUrlBuilder urlBuilder,
                                                  final boolean detailedReportSupported)
  {
    RepositoryHealthCheckStatusDTO dto = new RepositoryHealthCheckStatusDTO();
    dto.setId(proxyRepo.getId());
    dto.setDetailedReportSupported(detailedReportSupported);

    // Stays null when the repository has no web server, and the hooks then receive null.
    Properties reportProps = null;

    final WebServerService webService = webManager.getWebServer(proxyRepo.getId());
    if (webService != null) {
      reportProps = webService.getBundleProperties();

      // Missing keys fall back to a 640x480 frame and zero issue counts.
      dto.setIframeHeight(Integer.valueOf(reportProps.getProperty("height", "480")));
      dto.setIframeWidth(Integer.valueOf(reportProps.getProperty("width", "640")));
      dto.setSecurityIssueCount(Integer.valueOf(reportProps.getProperty("issues.security", "0")));
      dto.setLicenseIssueCount(Integer.valueOf(reportProps.getProperty("issues.license", "0")));
      // For repository "central" this gives the base URL followed by
      // /service/siesta/healthcheck/healthCheckSummary/central/current/summary.html.
      dto.setHealthCheckSummaryUrl(urlBuilder.buildUrl(HealthCheckSummaryResource.URI, proxyRepo.getId(), "summary.html"));
    }

    // The first matching branch wins: disabled by config, then disabled because no task exists,
    // then analyzing while no report bundle is available, otherwise enabled.
    if (!config.isEnabled(proxyRepo.getId())) {
      dto.setStatus("disabled");
    } else if (taskManager.getTask(proxyRepo.getId()) == null) {
      dto.setStatus("disabled");
      // Writes the flag back, so a read request can persist disabled when config says enabled but
      // no task is found.
      config.setEnabled(proxyRepo.getId(), false);
    } else if (webService == null || !webService.bundleExists()) {
      // Reached only with config enabled and a task present; a missing web server or a missing
      // bundle both give analyzing.
      dto.setStatus("analyzing");
    } else {
      dto.setStatus("enabled");
    }

    for (final HealthCheckStatusHook statusHook : statusHooks) {
      // Hooks receive the same URL builder and the bundle properties, which may be null.
      statusHook.updateStatus(dto, urlBuilder, proxyRepo, reportProps);
    }

    return dto;
  }

  /**
   * Turns a missing acceptance into a 409 Conflict.
   */
  private void validateEulaAcceptance(final String eulaAccepted) {
    if (!isEulaAccepted(eulaAccepted)) {
      throw new WebApplicationMessageException(Response.Status.CONFLICT,
          "The End User License Agreement must be accepted before utilizing Repository Health Check functionality");
    }
  }

  /**
   * Returns true when acceptance is already stored, or when the parameter is "true" in any letter
   * case, storing it in that case; null or any other value gives false.
   */
  private boolean isEulaAccepted(final String eulaAccepted) {
    // Allow queries if user has accepted already
    if (eula.isEulaAccepted()) {
      return true;
    }

    // Store acceptance if it was provided
    if (eulaAccepted != null && eulaAccepted.equalsIgnoreCase("true")) {
      eula.acceptEula();
      return true;
    }

    return false;
  }

}
