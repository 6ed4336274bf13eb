// Stand-in for the policy server's DTO library: a request to evaluate components of a repository.
package com.telralix.clm.dto.model.component;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON: {@code {"cause": "new_component",
 *   "components": [{"format": "maven2", "pathname": "org/...", "hash": "<sha1>"}]}}.
 */
public class RepositoryComponentEvaluationDataRequestList
{
  public String cause;

  public List<RepositoryComponentEvaluationDataRequest> components = new ArrayList<>();

  public RepositoryComponentEvaluationDataRequestList() {
  }

  public RepositoryComponentEvaluationDataRequestList(final String cause) {
    this.cause = cause;
  }

  public static class RepositoryComponentEvaluationDataRequest
  {
    public String format;

    public String pathname;

    public String hash;

    public RepositoryComponentEvaluationDataRequest() {
    }

    public RepositoryComponentEvaluationDataRequest(final String format, final String pathname, final String hash) {
      this.format = format;
      this.pathname = pathname;
      this.hash = hash;
    }
  }
}
