// Stand-in for the host's (older) event bus: the host's one event bus.
package org.sonatype.sisu.goodies.eventbus;

public interface EventBus
{
  /**
   * Registers the @Subscribe methods of the given object.
   */
  void register(Object subscriber);

  void post(Object event);
}
