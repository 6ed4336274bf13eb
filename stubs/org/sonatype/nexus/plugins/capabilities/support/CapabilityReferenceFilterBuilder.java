// Stand-in for the host's capability filter: matches references by type, properties and enabled state.
package org.sonatype.nexus.plugins.capabilities.support;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.google.common.base.Predicate;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;

public class CapabilityReferenceFilterBuilder
{
  public static CapabilityReferenceFilter capabilities() {
    return new CapabilityReferenceFilter();
  }

  /**
   * Matches a reference when every condition set on it holds.
   */
  public static class CapabilityReferenceFilter
      implements Predicate<CapabilityReference>
  {
    private CapabilityType type;

    private boolean enabledOnly;

    private final Map<String, String> properties = new HashMap<>();

    public CapabilityReferenceFilter withType(final CapabilityType type) {
      this.type = type;
      return this;
    }

    public CapabilityReferenceFilter withProperty(final String key, final String value) {
      properties.put(key, value);
      return this;
    }

    public CapabilityReferenceFilter enabled() {
      this.enabledOnly = true;
      return this;
    }

    @Override
    public boolean apply(final CapabilityReference reference) {
      if (type != null && !type.equals(reference.context().type())) {
        return false;
      }
      if (enabledOnly && !reference.context().isEnabled()) {
        return false;
      }
      Map<String, String> actual = reference.context().properties();
      for (Map.Entry<String, String> entry : properties.entrySet()) {
        if (actual == null || !Objects.equals(entry.getValue(), actual.get(entry.getKey()))) {
          return false;
        }
      }
      return true;
    }
  }
}
