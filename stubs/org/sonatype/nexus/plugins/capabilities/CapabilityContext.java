// Stand-in for the host's capability context: what the registry keeps about one capability.
package org.sonatype.nexus.plugins.capabilities;

import java.util.Map;

public interface CapabilityContext
{
  CapabilityIdentity id();

  CapabilityType type();

  boolean isEnabled();

  boolean isActive();

  String notes();

  Map<String, String> properties();
}
