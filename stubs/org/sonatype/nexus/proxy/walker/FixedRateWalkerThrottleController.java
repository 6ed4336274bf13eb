// Stand-in for the host's (older) walk throttle that keeps a walk at most at a fixed number of items per second.
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.util.LinearNumberSequence;

import static com.google.common.base.Preconditions.checkArgument;

public class FixedRateWalkerThrottleController
    implements WalkerThrottleController
{
  private final int limiterTps;

  private long start;

  /**
   * @param limiterTps items per second, more than 0
   * @param sequence   not needed by a fixed rate
   */
  public FixedRateWalkerThrottleController(final int limiterTps, final LinearNumberSequence sequence) {
    checkArgument(limiterTps > 0, "limiterTps must be > 0");
    this.limiterTps = limiterTps;
  }

  @Override
  public void walkStarted(final WalkerContext context) {
    start = System.currentTimeMillis();
  }

  /**
   * The time left until the given number of items is due at the fixed rate. For example, at 10 items per second
   * the 50th item is due 5000 ms after the start.
   */
  @Override
  public long throttleTime(final long processedItems) {
    long due = processedItems * 1000L / limiterTps;
    long elapsed = System.currentTimeMillis() - start;
    return Math.max(0, due - elapsed);
  }
}
