package com.telralix.nexus.plugins.healthcheck.service;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.io.IOException;

/**
 * Manages URL creation for SII URLs.
 */
public interface UrlService {

    /**
     * Returns a URL for the given base URL that can be used to fetch a repository report.
     * 
     * @param baseUrl The base URL.
     * @param remotePublicId The public id, possibly null.
     * @return The single URL that points to the GAV report.
     */
    String getReportUrl( String baseUrl, String remotePublicId );

    /**
     * Returns a URL for the given base URL that can be used to post a scan file to SII for a repository.
     * 
     * @param baseUrl The base URL.
     * @param remotePublicId The public id, possibly null.
     * @return The single URL that points to the scan service.
     */
    String getScanUrl( String baseUrl, String remotePublicId );

    /**
     * Returns a URL for the given base URL that can be used to get extra details for a single GAV.
     * 
     * @param baseUrl The base URL.
     * @param detailed Whether this should use the detailed version of this service, not used for CLM environments.
     * @return The single URL that points to the GAV extras service.
     */
    String getGAVExtrasUrl( String baseUrl, boolean detailed );
    
    /**
     * Returns a URL for the given base URL that can be used to get extra details for a single GA.
     * 
     * @param baseUrl The base URL.
     * @return The single URL that points to the GA extras service.
     */
    String getGAExtrasUrl( String baseUrl );
    
    /**
     * Returns a URL for the given base URL that can be used to get extra details for a given GAV.
     * 
     * @param baseUrl The base URL.
     * @param publicId The public id.
     * @param componentIdentifier The component to request.
     * @return The single URL that points to the GAV extras service.
     */
    String getComponentDetailsUrl( String baseUrl, String publicId, ComponentIdentifier componentIdentifier ) throws IOException;

    /**
     * Returns a URL for the given base URL that can be used to post components and get their most
     * popular versions.
     *
     * @param baseUrl The base URL.
     * @return The single URL that points to the most popular versions service.
     */
    String getMostPopularVersionsUrl( String baseUrl );

    /**
     * Returns a URL for the given base URL that can be used to post components and get their
     * Insight information.
     *
     * @param baseUrl The base URL.
     * @param includeViolations Whether the answer should include the violations of each component.
     * @return The single URL that points to the component identifiers service.
     */
    String getByComponentIdentifiersUrl( String baseUrl, boolean includeViolations );
}
