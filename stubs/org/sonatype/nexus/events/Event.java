// Stand-in for the host's (older) event type: an event knows the object that sent it.
package org.sonatype.nexus.events;

public interface Event<T>
{
  T getEventSender();
}
