// Stand-in for the host's entity updated event.
package org.sonatype.nexus.common.entity;

public class EntityUpdatedEvent
    extends EntityEvent
{
  public EntityUpdatedEvent(final EntityMetadata metadata) {
    super(metadata);
  }
}
