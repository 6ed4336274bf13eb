// Stand-in for the host's repository type (proxy, hosted, group), equal by value.
package org.sonatype.nexus.repository;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class Type
{
  private final String value;

  protected Type(final String value) {
    this.value = checkNotNull(value);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Type && value.equals(((Type) o).value);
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
