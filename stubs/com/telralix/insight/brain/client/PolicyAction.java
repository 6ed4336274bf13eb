// Stand-in for the policy server's client library: the action of a policy evaluation.
package com.telralix.insight.brain.client;

public enum PolicyAction
{
  NONE, WARN, FAIL
}
