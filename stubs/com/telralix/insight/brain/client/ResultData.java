// Stand-in for the policy server's client library: the result file of a CLI policy evaluation.
package com.telralix.insight.brain.client;

/**
 * JSON: {@code {"policyAction": "NONE|WARN|FAIL", "scanId": "...", "applicationId": "..."}}.
 */
public class ResultData
{
  public String policyAction;

  public String scanId;

  public String applicationId;
}
