// Stand-in for the host's capability id.
package org.sonatype.nexus.plugins.capabilities;

import static com.google.common.base.Preconditions.checkNotNull;

public final class CapabilityIdentity
{
  private final String value;

  private CapabilityIdentity(final String value) {
    this.value = checkNotNull(value);
  }

  public static CapabilityIdentity capabilityIdentity(final String value) {
    return new CapabilityIdentity(value);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof CapabilityIdentity && value.equals(((CapabilityIdentity) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
