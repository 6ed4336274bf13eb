// Stand-in for the host's event marker: objects of this type are registered with the host's event bus.
package org.sonatype.nexus.common.event;

public interface EventAware
{
}
