// Stand-in for the host's linear number sequence; the fixed-rate walk throttle that takes it reads no value of it.
package org.sonatype.nexus.util;

public class LinearNumberSequence
{
  public LinearNumberSequence(final long start, final long step, final long multiplier, final long shift) {
  }
}
