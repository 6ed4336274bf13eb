// Stand-in for the host's capability filter (the newer name of the same filter).
package org.sonatype.nexus.capability;

import org.sonatype.nexus.plugins.capabilities.CapabilityType;

public class CapabilityReferenceFilterBuilder
{
  public static CapabilityReferenceFilter capabilities() {
    return new CapabilityReferenceFilter();
  }

  public static class CapabilityReferenceFilter
      extends org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder.CapabilityReferenceFilter
  {
    @Override
    public CapabilityReferenceFilter withType(final CapabilityType type) {
      super.withType(type);
      return this;
    }

    @Override
    public CapabilityReferenceFilter withProperty(final String key, final String value) {
      super.withProperty(key, value);
      return this;
    }

    @Override
    public CapabilityReferenceFilter enabled() {
      super.enabled();
      return this;
    }
  }
}
