// Stand-in for the host's validators that check a capability against the registry's other capabilities.
package org.sonatype.nexus.capability.support;

import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;

import static com.google.common.base.Preconditions.checkNotNull;

public class CapabilityValidators
{
  private final CapabilityRegistry capabilityRegistry;

  public CapabilityValidators(final CapabilityRegistry capabilityRegistry) {
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
  }

  /**
   * Valid when no capability of the type exists.
   */
  public Validator uniquePer(final CapabilityType type) {
    return uniquePerExcluding(null, type);
  }

  /**
   * As {@link #uniquePer}, not counting the capability with the given id.
   */
  public Validator uniquePerExcluding(final CapabilityIdentity excludeId, final CapabilityType type) {
    checkNotNull(type);
    return properties -> {
      for (CapabilityReference reference
          : capabilityRegistry.get(CapabilityReferenceFilterBuilder.capabilities().withType(type))) {
        if (!reference.context().id().equals(excludeId)) {
          return new ValidationResult("Only one capability of type '" + type + "' can be created");
        }
      }
      return ValidationResult.VALID;
    };
  }
}
