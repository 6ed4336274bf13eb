// Stand-in for the host's capability registry (the older name; the same registry as org.sonatype.nexus.capability's).
package org.sonatype.nexus.plugins.capabilities;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder.CapabilityReferenceFilter;

public interface CapabilityRegistry
{
  /**
   * Creates, validates and stores a capability of the given type (activating it when enabled).
   */
  CapabilityReference add(CapabilityType type, boolean enabled, String notes, Map<String, String> properties)
      throws InvalidConfigurationException, IOException;

  /**
   * Replaces the enabled flag, notes and properties of an existing capability.
   */
  CapabilityReference update(CapabilityIdentity id, boolean enabled, String notes, Map<String, String> properties)
      throws InvalidConfigurationException, IOException;

  Collection<? extends CapabilityReference> get(CapabilityReferenceFilter filter);

  Collection<? extends CapabilityReference> getAll();
}
