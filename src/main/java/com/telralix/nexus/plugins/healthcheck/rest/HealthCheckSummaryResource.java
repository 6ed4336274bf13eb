/*
 * Serves content from a repository's health check summary report over REST, handing the work to
 * the inherited doGet. It passes along this resource's URI template, the repository id and the
 * requested path. This class itself adds only the "summary" base directory and the read
 * permission.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.sisu.siesta.common.Resource;

@Named
@Singleton
@Path(HealthCheckSummaryResource.URI)
public class HealthCheckSummaryResource
    extends AbstractHealthCheckWebContentResource
    implements Resource
{
  /**
   * The {path:.*} template matches slashes, so nested paths such as current/summary.html reach
   * loadContent whole.
   */
  public static final String URI = "/healthcheck/healthCheckSummary/{repositoryId}/{path:.*}";

  @Inject
  public HealthCheckSummaryResource(final WebServerManager webServerManager) {
    super(webServerManager);
  }

  @GET
  @RequiresPermissions("nexus:healthchecksummary:read")
  public Response loadContent(@PathParam("repositoryId") final String repositoryId, @PathParam("path") final String path,
                              @Context HttpServletRequest request, @Context HttpServletResponse response) {
    return super.doGet(HealthCheckSummaryResource.URI, repositoryId, path, request, response);
  }

  @Override
  protected String getBaseDirectory() {
    return "summary";
  }
}
