// Stand-in for the host's factory of capability validators.
package org.sonatype.nexus.capability.support;

import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;

import static com.google.common.base.Preconditions.checkNotNull;

public class Validators
{
  private final CapabilityValidators capability;

  public Validators(final CapabilityRegistry capabilityRegistry) {
    this.capability = new CapabilityValidators(checkNotNull(capabilityRegistry));
  }

  /**
   * Validators that check the capabilities already in the registry.
   */
  public CapabilityValidators capability() {
    return capability;
  }
}
