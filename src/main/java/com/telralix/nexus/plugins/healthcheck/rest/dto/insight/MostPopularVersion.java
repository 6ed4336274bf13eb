package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

/**
 * The most popular version Insight knows for one of the requested components.
 */
public class MostPopularVersion
{
  private ComponentIdentifier componentIdentifier;

  private String version;

  public ComponentIdentifier getComponentIdentifier() {
    return componentIdentifier;
  }

  public void setComponentIdentifier(ComponentIdentifier componentIdentifier) {
    this.componentIdentifier = componentIdentifier;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }
}
