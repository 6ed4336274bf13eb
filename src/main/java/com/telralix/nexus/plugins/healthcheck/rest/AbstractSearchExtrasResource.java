package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckTask;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * An abstract JSON DTO request/response handler for endpoints looking for extra information for some class of searches.
 *
 * @param <T> the incoming type of the request body and outgoing type of the converted response body
 */
public abstract class AbstractSearchExtrasResource<T>
    extends ComponentSupport
{
    private final RepositoryRegistry repoRegistry;

    private final ConfigService config;

    /**
     * Constructor.
     *
     * @param config   the configuration service
     * @param repoRegistry the repository manager
     */
    public AbstractSearchExtrasResource(final ConfigService config, final RepositoryRegistry repoRegistry)
    {
        this.config = config;
        this.repoRegistry = repoRegistry;
    }

    /**
     * Handle a request for extra information, converting the resulting {@link HttpResult}.
     *
     * @param payload the incoming request
     * @return the converted response
     * @throws WebApplicationException if health check is not enabled for any supported repository, or an error
     *                                 occurs contacting the RHC server
     */
    public T doPut(final T payload)
    {
        // Answers 412 unless at least one repository is both enabled and supported.
        if (!isHealthCheckEnabled())
        {
            throw new WebApplicationException(Response.Status.PRECONDITION_FAILED);
        }

        try
        {
            HttpResult result = getResponse(payload);
            try
            {
                if (!result.isSuccess())
                {
                    // An upstream 409 is passed through as 409. Any other failure is logged and
                    // answered with 500.
                    if (result.getStatusCode() == Response.Status.CONFLICT.getStatusCode())
                    {
                        throw new WebApplicationException(Response.Status.CONFLICT);
                    }

                    log.error("Could not contact Sonatype server, error code {}", result.getStatusCode());
                    throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
                }

                return convertResponse(result);
            }
            finally
            {
                // Closes the result on every path, including thrown WebApplicationExceptions and
                // conversion errors.
                result.close();
            }
        }
        catch (IOException e)
        {
            // Catches IOExceptions from the request, the conversion and close().
            log.error("Could not contact Sonatype server", e);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    private boolean isHealthCheckEnabled()
    {
        // Stops at the first repository that is both enabled and supported.
        for (Repository repo : repoRegistry.getRepositories())
        {
            if (config.isEnabled(repo.getId()) && HealthCheckTask.isSupported(repo))
            {
                return true;
            }
        }
        return false;
    }

    protected abstract HttpResult getResponse(T payload) throws IOException;

    protected abstract T convertResponse(HttpResult result) throws IOException;
}
