/*
 * Serves a REST endpoint that reports and changes whether the EULA is accepted, keeping no state
 * itself and delegating every read and write to the injected EulaService.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.EulaStatusDTO;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.sisu.siesta.common.Resource;

/**
 * End point for returning and setting whether the EULA has been accepted.
 *
 */
@Named
@Singleton
@Path(HealthCheckEulaResource.URI)
public class HealthCheckEulaResource
    implements Resource
{
  public static final String URI = "/healthcheck/healthCheckEula";

  private final EulaService eula;

  @Inject
  public HealthCheckEulaResource(final EulaService eula) {
    this.eula = eula;
  }

  @POST
  @RequiresPermissions("nexus:healthcheck:create")
  public void post(@QueryParam("eulaAccepted") String eulaAccepted) {
    // Boolean.valueOf yields true only for "true" in any letter case, so a missing parameter or
    // any other value, such as "yes", clears acceptance instead of being rejected.
    if (Boolean.valueOf(eulaAccepted)) {
      eula.acceptEula();
    }
    else {
      eula.clearEula();
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresPermissions("nexus:healthcheck:read")
  public EulaStatusDTO get() {
    // Each call asks the service afresh, so the reply reflects the latest POST.
    return new EulaStatusDTO().withAccepted(eula.isEulaAccepted());
  }
}
