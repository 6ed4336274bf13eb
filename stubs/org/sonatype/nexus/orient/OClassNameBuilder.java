// Stand-in for the host's OrientDB class name builder: prefix and type joined by '_'.
package org.sonatype.nexus.orient;

import static com.google.common.base.Preconditions.checkState;

public class OClassNameBuilder
{
  private String prefix;

  private String type;

  public OClassNameBuilder prefix(final String prefix) {
    this.prefix = prefix;
    return this;
  }

  public OClassNameBuilder type(final String type) {
    this.type = type;
    return this;
  }

  public String build() {
    checkState(type != null, "Type required");
    return prefix == null ? type : prefix + "_" + type;
  }
}
