// Stand-in for the host's entity deleted event.
package org.sonatype.nexus.common.entity;

public class EntityDeletedEvent
    extends EntityEvent
{
  public EntityDeletedEvent(final EntityMetadata metadata) {
    super(metadata);
  }
}
