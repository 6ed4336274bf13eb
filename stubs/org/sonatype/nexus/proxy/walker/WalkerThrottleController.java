// Stand-in for the host's (older) walk throttle: how long the walker pauses between items.
package org.sonatype.nexus.proxy.walker;

public interface WalkerThrottleController
{
  /**
   * The request context key under which a walk finds its controller.
   */
  String CONTEXT_KEY = WalkerThrottleController.class.getName();

  void walkStarted(WalkerContext context);

  /**
   * Milliseconds to pause after the given number of processed items.
   */
  long throttleTime(long processedItems);
}
