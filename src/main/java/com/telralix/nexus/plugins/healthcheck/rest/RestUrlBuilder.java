package com.telralix.nexus.plugins.healthcheck.rest;

import org.sonatype.nexus.web.BaseUrlHolder;
import org.sonatype.sisu.goodies.common.ComponentSupport;

public class RestUrlBuilder extends ComponentSupport {
    public String buildUrl(String resourceUri, String repositoryId, String path) {
        // Defaults the report base to "current".
        return buildUrl(resourceUri, repositoryId, path, HealthCheckStatusResource.CURRENT_REPORT);
    }

    /**
     * Example: base "v2" turns both "summary.html" and "current/summary.html" into
     * "v2/summary.html". Every "current/" occurrence is replaced.
     */
    public String buildUrl(String resourceUri, String repositoryId, String path, String base) {
        // Fill in the URI template; a "current/" segment in the path is swapped for the given base
        return BaseUrlHolder.get() + "/service/siesta" +
                resourceUri.replace("{repositoryId}", repositoryId)
                        .replace("{path:.*}",
                                path.contains("current/") ? path.replace("current/", base + "/") : base + "/" + path);
    }
}
