// Stand-in for the host's stored component (orient storage API).
package org.sonatype.nexus.repository.storage;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.AbstractEntity;

public class Component
    extends AbstractEntity
{
  String bucket;

  String format;

  @Nullable
  String group;

  String name;

  public String format() {
    return format;
  }

  @Nullable
  public String group() {
    return group;
  }

  public String name() {
    return name;
  }
}
