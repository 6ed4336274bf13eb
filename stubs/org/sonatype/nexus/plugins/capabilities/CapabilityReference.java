// Stand-in for the host's reference to a capability in the registry: its context and its instance.
package org.sonatype.nexus.plugins.capabilities;

public interface CapabilityReference
{
  CapabilityContext context();

  Capability capability();

  /**
   * The capability instance as the given type; fails with ClassCastException when it is not one.
   */
  default <T extends Capability> T capabilityAs(final Class<T> type) {
    return type.cast(capability());
  }
}
