// Stand-in for the host's repository format (maven2, npm, docker...), equal by value.
package org.sonatype.nexus.repository;

import static com.google.common.base.Preconditions.checkNotNull;

public class Format
{
  private final String value;

  public Format(final String value) {
    this.value = checkNotNull(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Format && value.equals(((Format) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
