// Stand-in for the host's (older) event: the host has started.
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.events.Event;

public class NexusStartedEvent
    implements Event<Object>
{
  public NexusStartedEvent(final Object sender) {
  }
}
