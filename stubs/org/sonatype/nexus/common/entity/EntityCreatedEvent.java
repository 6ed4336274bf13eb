// Stand-in for the host's entity created event.
package org.sonatype.nexus.common.entity;

public class EntityCreatedEvent
    extends EntityEvent
{
  public EntityCreatedEvent(final EntityMetadata metadata) {
    super(metadata);
  }
}
