/*
 * Handles PUT at /healthcheck/gavDetails. It takes a GAV detail list as JSON or XML and returns it
 * with insight data added. The request goes through doPut in the base class: 412 if no supported
 * repository has health check enabled, a 409 from the remote call is passed on, other failures
 * become 500, and the result is always closed. This class only chooses the insight calls used to
 * fetch and convert.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.GAVDetailListDTO;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.sisu.siesta.common.Resource;

/**
 * JSON DTO request/response handler for /healthcheck/gavDetails endpoint.
 */
@Named
@Singleton
@Path(GAVDetailsResource.URI)
public class GAVDetailsResource
    extends AbstractSearchExtrasResource<GAVDetailListDTO>
    implements Resource
{
    public static final String URI = "/healthcheck/gavDetails";

    private final InsightService insight;

    /**
     * Constructor.
     *
     * @param insight the RHC web service
     * @param config   the configuration service
     * @param repoRegistry the repository manager
     */
    @Inject
    public GAVDetailsResource(final InsightService insight, final ConfigService config,
            final RepositoryRegistry repoRegistry)
    {
        super(config, repoRegistry);
        this.insight = insight;
    }

    @PUT
    @Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public GAVDetailListDTO populateRhcData(GAVDetailListDTO payload)
    {
        // Delegates so the shared enabled check and status mapping apply the same way as for the
        // GA endpoint.
        return doPut(payload);
    }

    protected HttpResult getResponse(GAVDetailListDTO payload) throws IOException
    {
        // The second argument is always false from this endpoint.
        return insight.getGAVExtras(payload, false);
    }

    protected GAVDetailListDTO convertResponse(HttpResult result) throws IOException
    {
        // Reached only when the result reports success; closing is left to doPut.
        return insight.convertGAVExtras(result);
    }

}
