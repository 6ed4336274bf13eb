// Stand-in for the host's entity helper.
package org.sonatype.nexus.common.entity;

import static com.google.common.base.Preconditions.checkState;

public class EntityHelper
{
  private EntityHelper() {
  }

  /**
   * The id of a stored entity; an entity that was never stored has none.
   */
  public static EntityId id(final AbstractEntity entity) {
    EntityMetadata metadata = entity.getEntityMetadata();
    checkState(metadata != null, "Entity has no metadata: %s", entity);
    return metadata.getId();
  }
}
