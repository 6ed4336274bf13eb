// Stand-in for the host's OrientDB index name builder: type and properties joined by '_', ending in "_idx".
package org.sonatype.nexus.orient;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Preconditions.checkState;

public class OIndexNameBuilder
{
  private String type;

  private final List<String> properties = new ArrayList<>();

  public OIndexNameBuilder type(final String type) {
    this.type = type;
    return this;
  }

  public OIndexNameBuilder property(final String property) {
    properties.add(property);
    return this;
  }

  public String build() {
    checkState(type != null, "Type required");
    checkState(!properties.isEmpty(), "At least one property is required");
    return type + "_" + String.join("_", properties) + "_idx";
  }
}
