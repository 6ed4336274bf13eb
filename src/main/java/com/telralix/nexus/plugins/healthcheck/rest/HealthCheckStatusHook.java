/*
 * Extension point letting other code adjust the status DTO of one repository, given a URL builder
 * and the repository's report bundle properties.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.rest.dto.RepositoryHealthCheckStatusDTO;

import java.util.Properties;

import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Hook into {@link HealthCheckStatusResource} to allow customizing report status.
 */
public interface HealthCheckStatusHook
{

    /**
     * Changes are made in place on the given result, since the method returns nothing.
     */
    void updateStatus(RepositoryHealthCheckStatusDTO result, RestUrlBuilder builder, Repository repository,
            Properties bundleProperties);

}
