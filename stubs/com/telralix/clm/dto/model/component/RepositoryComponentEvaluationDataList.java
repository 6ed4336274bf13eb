// Stand-in for the policy server's DTO library: the evaluation results of the components of one request.
package com.telralix.clm.dto.model.component;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * JSON: {@code {"componentEvalResults": [{"quarantine": false}, ...]}}, in the order of the request's components.
 */
public class RepositoryComponentEvaluationDataList
{
  public List<RepositoryComponentEvaluationData> componentEvalResults = new ArrayList<>();

  @JsonIgnore
  public boolean isEmpty() {
    return componentEvalResults == null || componentEvalResults.isEmpty();
  }
}
