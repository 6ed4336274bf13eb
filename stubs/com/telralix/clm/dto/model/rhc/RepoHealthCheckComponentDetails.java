// Stand-in for the policy server's DTO library: the health check data service's details of one component.
package com.telralix.clm.dto.model.rhc;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

/**
 * JSON: {@code {"componentIdentifier": {...}, "hash": "<sha1>", ...}}; other properties of the answer are not kept.
 */
public class RepoHealthCheckComponentDetails
{
  private ComponentIdentifier componentIdentifier;

  private String hash;

  public ComponentIdentifier getComponentIdentifier() {
    return componentIdentifier;
  }

  public void setComponentIdentifier(final ComponentIdentifier componentIdentifier) {
    this.componentIdentifier = componentIdentifier;
  }

  public String getHash() {
    return hash;
  }

  public void setHash(final String hash) {
    this.hash = hash;
  }
}
