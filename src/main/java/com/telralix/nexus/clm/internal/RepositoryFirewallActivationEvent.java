package com.telralix.nexus.clm.internal;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryEvent;

/**
 * An event that denotes an update to the firewall activation of a repository.
 */
public class RepositoryFirewallActivationEvent
    extends RepositoryEvent
{
  /**
   * The event holds no state beyond the repository itself.
   */
  public RepositoryFirewallActivationEvent(final Repository repository) {
    super(repository);
  }
}
