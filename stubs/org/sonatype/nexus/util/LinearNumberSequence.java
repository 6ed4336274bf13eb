// Stand-in for the host's linear number sequence: value(n) = (start + n * step) * multiplier + shift.
package org.sonatype.nexus.util;

public class LinearNumberSequence
{
  private final long start;

  private final long step;

  private final long multiplier;

  private final long shift;

  private long current;

  public LinearNumberSequence(final long start, final long step, final long multiplier, final long shift) {
    this.start = start;
    this.step = step;
    this.multiplier = multiplier;
    this.shift = shift;
    this.current = start;
  }

  /**
   * Returns the current value and moves to the next one.
   */
  public synchronized long next() {
    long value = current * multiplier + shift;
    current += step;
    return value;
  }

  public synchronized void reset() {
    current = start;
  }
}
