// Stand-in for the host's (older) marker of components the host registers to its event bus.
package org.sonatype.nexus.events;

public interface EventSubscriber
{
}
