// Stand-in for the policy server's DTO library: the policy evaluation summary of a repository.
package com.telralix.clm.dto.model.policy;

import java.net.URI;

/**
 * JSON: {@code {"reportUrl": "ui/links/repository/<name>/report"}}; the link is relative to the server URL.
 */
public class RepositoryPolicyEvaluationSummary
{
  public String reportUrl;

  /**
   * The report link made absolute against the server URL; null when the summary has no link.
   */
  public String resolveReportUrl(final String serverUrl) {
    if (reportUrl == null) {
      return null;
    }
    String base = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
    return URI.create(base).resolve(reportUrl).toString();
  }
}
