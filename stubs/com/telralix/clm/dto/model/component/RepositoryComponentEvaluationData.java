// Stand-in for the policy server's DTO library: the evaluation result of one component.
package com.telralix.clm.dto.model.component;

/**
 * JSON: {@code {"quarantine": true}}.
 */
public class RepositoryComponentEvaluationData
{
  public boolean quarantine;

  public RepositoryComponentEvaluationData() {
  }

  public RepositoryComponentEvaluationData(final boolean quarantine) {
    this.quarantine = quarantine;
  }
}
