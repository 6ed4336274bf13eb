// Stand-in for the host's capability registry (the newer name; the same registry as the older plugins.capabilities one).
package org.sonatype.nexus.capability;

public interface CapabilityRegistry
    extends org.sonatype.nexus.plugins.capabilities.CapabilityRegistry
{
}
