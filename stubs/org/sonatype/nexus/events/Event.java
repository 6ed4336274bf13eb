// Stand-in for the host's (older) event type.
package org.sonatype.nexus.events;

public interface Event<T>
{
}
