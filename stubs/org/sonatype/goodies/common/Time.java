// Stand-in for the host's time value type (an amount with a unit, e.g. "60s").
package org.sonatype.goodies.common;

import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class Time
{
  private final long value;

  private final TimeUnit unit;

  public Time(final long value, final TimeUnit unit) {
    this.value = value;
    this.unit = checkNotNull(unit);
  }

  /**
   * Parses a value such as "500ms", "60s", "5m", "2h" or "1d"; a bare number is seconds.
   */
  public static Time parse(final String text) {
    String s = checkNotNull(text).trim();
    int i = 0;
    while (i < s.length() && Character.isDigit(s.charAt(i))) {
      i++;
    }
    checkArgument(i > 0, "Invalid time: %s", text);
    long amount = Long.parseLong(s.substring(0, i));
    String suffix = s.substring(i).trim();
    switch (suffix) {
      case "ms":
        return new Time(amount, TimeUnit.MILLISECONDS);
      case "":
      case "s":
        return new Time(amount, TimeUnit.SECONDS);
      case "m":
        return new Time(amount, TimeUnit.MINUTES);
      case "h":
        return new Time(amount, TimeUnit.HOURS);
      case "d":
        return new Time(amount, TimeUnit.DAYS);
      default:
        throw new IllegalArgumentException("Invalid time: " + text);
    }
  }

  public long toMillis() {
    return unit.toMillis(value);
  }

  @Override
  public String toString() {
    return value + " " + unit.name().toLowerCase();
  }
}
