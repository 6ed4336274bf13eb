/*
 * Builds the URLs that the plugin uses to call the Insight service for repository reports, scans
 * and several extras lookups. Each public method picks a fixed REST path, the path segments and
 * any query parameters, then hands them to buildInsightUrl. That method joins them onto the
 * configured Insight base URL and adds the license id when one is known. Report and scan URLs also
 * carry a UTC timestamp parameter that is made fresh on each call. Apart from its injected
 * services and the JSON mapper, the class holds no state.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.UrlService;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.core.UriBuilder;

@Named
@Singleton
public class UrlServiceImpl
    implements UrlService
{
    private final ConfigService config;

    private final LicenseService license;

    // NOTE: Only used to encode Insight component identifiers
    private final ObjectMapper jsonObjectMapper = new ObjectMapper();

    @Inject
    public UrlServiceImpl(final ConfigService config,
                          final LicenseService license)
    {
        this.config = config;
        this.license = license;
    }

    @Override
    public String getReportUrl(final String nexusInstanceId, final String repositoryId) {
        // For instance id abc and repository central this yields <insight
        // url>/rest/rhc/report/abc/central?timestamp=... with &licenseId=... added only when a
        // license id exists.
        return buildInsightUrl(getTimestampMap(), "/rest/rhc/report/", nexusInstanceId, repositoryId);
    }

    @Override
    public String getScanUrl(final String nexusInstanceId, final String repositoryId){
        return buildInsightUrl(getTimestampMap(), "/rest/rhc/scan/", nexusInstanceId, repositoryId);
    }

    @Override
    public String getGAExtrasUrl(final String nexusInstanceId){
        return buildInsightUrl(null, "/rest/rhc/extras/galist/", nexusInstanceId);
    }

    @Override
    public String getGAVExtrasUrl(final String nexusInstanceId, boolean alerts){
        // When alerts are asked for under a license without search alert data support, they are
        // turned off, so the alerts parameter is left out rather than sent as false.
        if (alerts && !license.isSearchAlertDataSupported()) {
            alerts = false;
        }
        return buildInsightUrl(alerts ? Collections.singletonMap("alerts", "true") : null, "/rest/rhc/extras/gav/", nexusInstanceId);
    }

    @Override
    public String getComponentDetailsUrl(final String nexusInstanceId,
                                         final String hash,
                                         final ComponentIdentifier componentIdentifier)
            throws IOException
    {
        // The identifier goes into a single query parameter in its JSON form, percent-encoded (a
        // space as %20) so that UriBuilder does not read its braces as a template. A serialization
        // failure surfaces as the IOException.
        Map<String, String> queryParams =
                Collections.singletonMap("componentIdentifier", URLEncoder.encode(jsonObjectMapper.writeValueAsString(componentIdentifier), "UTF-8").replace("+", "%20"));
        return buildInsightUrl(queryParams, "/rest/rhc/extras/componentDetails/", nexusInstanceId, hash);
    }

    @Override
    public String getMostPopularVersionsUrl(final String nexusInstanceId) {
        return buildInsightUrl(null, "/rest/rhc/extras/mostPopularVersions/", nexusInstanceId);
    }

    @Override
    public String getByComponentIdentifiersUrl(final String nexusInstanceId, final boolean includeViolations) {
        // Like the GAV alerts, the parameter is left out instead of sent as "false".
        return buildInsightUrl(includeViolations ? Collections.singletonMap("includeViolations", "true") : null,
                "/rest/rhc/extras/componentIdentifiers/", nexusInstanceId);
    }

    /**
     * The order of steps fixes the result: the configured base, then the fixed path, then each
     * segment as its own path segment, then the given query parameters, and licenseId last. A null
     * query map means no extra parameters.
     */
    private String buildInsightUrl(final Map<String, String> queryParams, final String base, final String... segments){
        final UriBuilder builder = UriBuilder.fromPath(config.getInsightUrl()).path(base);
        if (segments != null) {
            builder.segment(segments);
        }
        if (queryParams != null) {
            for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
                builder.queryParam(queryParam.getKey(), queryParam.getValue());
            }
        }

        String licenseId = license.getLicenseId();
        if (licenseId != null) {
            builder.queryParam("licenseId", licenseId);
        }
        return builder.build().toString();
    }

    private Map<String, String> getTimestampMap() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this singleton may serve concurrent callers. The value is year-month-day, an underscore,
        // then hours:minutes:seconds, all in UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String timestamp = format.format(new Date());
        return Collections.singletonMap("timestamp", timestamp);
    }
}
