/*
 * Handles GET at /healthcheck/healthCheckInfo and returns a DTO carrying this instance's Nexus id
 * as JSON or XML. Access requires the plugin console info read permission, and the security
 * service checks the request for anonymous users before the DTO is built.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckInfoDTO;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.siesta.common.Resource;

/**
 * JSON response with RHC info for given instance.
 */
@Named
@Singleton
@Path(HealthCheckInfoResource.URI)
public class HealthCheckInfoResource
    extends ComponentSupport
    implements Resource
{

    public static final String URI = "/healthcheck/healthCheckInfo";

    private final NexusIDService nexusId;

    private final SecurityService security;

    /**
     * Constructor.
     *
     * @param nexusId the nexus id helper service
     * @param security the security service
     */
    @Inject
    public HealthCheckInfoResource(final NexusIDService nexusId, final SecurityService security)
    {
        this.nexusId = nexusId;
        this.security = security;
    }

    /**
     * Shiro checks the permission before the method body runs, so a caller without it never
     * reaches the anonymous check.
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    @RequiresPermissions("nexus:pluginconsoleplugininfos:read")
    public RepositoryHealthCheckInfoDTO get(final @Context HttpServletRequest request)
    {
        log.debug("Getting repository health check plugin information");
        // Runs before the id is looked up, so whatever this call does with an anonymous request
        // happens before any data is gathered.
        security.blockAnonymousUser(request);

        RepositoryHealthCheckInfoDTO dto = new RepositoryHealthCheckInfoDTO();
        // The id is the only field filled in; any other DTO fields stay at their defaults.
        dto.setNexusId(nexusId.getNexusID());

        return dto;
    }
}
