package com.telralix.nexus.plugins.healthcheck.service;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.io.IOException;

/**
 * Manages URL creation for SII URLs.
 */
public interface UrlService {

    /**
     * Returns a URL for the given instance id that can be used to fetch a repository report.
     * 
     * @param nexusInstanceId The id of this instance.
     * @param repositoryId The repository id.
     * @return The single URL that points to the GAV report.
     */
    String getReportUrl( String nexusInstanceId, String repositoryId );

    /**
     * Returns a URL for the given instance id that can be used to post a scan file to SII for a repository.
     * 
     * @param nexusInstanceId The id of this instance.
     * @param repositoryId The repository id.
     * @return The single URL that points to the scan service.
     */
    String getScanUrl( String nexusInstanceId, String repositoryId );

    /**
     * Returns a URL for the given instance id that can be used to get extra details for a single GAV.
     * 
     * @param nexusInstanceId The id of this instance.
     * @param detailed Whether this should use the detailed version of this service, not used for CLM environments.
     * @return The single URL that points to the GAV extras service.
     */
    String getGAVExtrasUrl( String nexusInstanceId, boolean detailed );
    
    /**
     * Returns a URL for the given instance id that can be used to get extra details for a single GA.
     * 
     * @param nexusInstanceId The id of this instance.
     * @return The single URL that points to the GA extras service.
     */
    String getGAExtrasUrl( String nexusInstanceId );
    
    /**
     * Returns a URL for the given instance id that can be used to get extra details for a given GAV.
     * 
     * @param nexusInstanceId The id of this instance.
     * @param hash The hash of the component.
     * @param componentIdentifier The component to request.
     * @return The single URL that points to the GAV extras service.
     */
    String getComponentDetailsUrl( String nexusInstanceId, String hash, ComponentIdentifier componentIdentifier ) throws IOException;

    /**
     * Returns a URL for the given instance id that can be used to post components and get their most
     * popular versions.
     *
     * @param nexusInstanceId The id of this instance.
     * @return The single URL that points to the most popular versions service.
     */
    String getMostPopularVersionsUrl( String nexusInstanceId );

    /**
     * Returns a URL for the given instance id that can be used to post components and get their
     * Insight information.
     *
     * @param nexusInstanceId The id of this instance.
     * @param includeViolations Whether the answer should include the violations of each component.
     * @return The single URL that points to the component identifiers service.
     */
    String getByComponentIdentifiersUrl( String nexusInstanceId, boolean includeViolations );
}
