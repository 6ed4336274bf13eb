package com.telralix.nexus.plugins.healthcheck.service;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.node.NodeAccess;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Provides the id that identifies this instance to Insight: the id of the host's node.
 */
@Named
@Singleton
public class NexusIDService
{
  private final NodeAccess nodeAccess;

  @Inject
  public NexusIDService(final NodeAccess nodeAccess) {
    this.nodeAccess = checkNotNull(nodeAccess);
  }

  public String getNexusID() {
    return nodeAccess.getId();
  }
}
