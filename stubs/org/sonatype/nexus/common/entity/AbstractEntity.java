// Stand-in for the host's entity base class: an entity carries the metadata of its stored record.
package org.sonatype.nexus.common.entity;

import javax.annotation.Nullable;

public abstract class AbstractEntity
{
  @Nullable
  private EntityMetadata entityMetadata;

  @Nullable
  public EntityMetadata getEntityMetadata() {
    return entityMetadata;
  }

  public void setEntityMetadata(@Nullable final EntityMetadata entityMetadata) {
    this.entityMetadata = entityMetadata;
  }
}
