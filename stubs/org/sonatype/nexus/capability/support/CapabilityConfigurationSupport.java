// Stand-in for the host's base class of capability configurations: parsing of property values.
package org.sonatype.nexus.capability.support;

public abstract class CapabilityConfigurationSupport
{
  /**
   * A missing or empty value gives the default; otherwise "true" in any letter case is true.
   */
  protected boolean parseBoolean(final String value, final boolean defaultValue) {
    if (value == null || value.trim().isEmpty()) {
      return defaultValue;
    }
    return Boolean.parseBoolean(value.trim());
  }
}
