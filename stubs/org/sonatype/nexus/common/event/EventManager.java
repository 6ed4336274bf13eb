// Stand-in for the host's event manager (one event bus for the whole host).
package org.sonatype.nexus.common.event;

public interface EventManager
{
  void post(Object event);
}
