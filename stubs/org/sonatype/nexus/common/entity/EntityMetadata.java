// Stand-in for the host's entity metadata: the stored record behind an entity.
package org.sonatype.nexus.common.entity;

public interface EntityMetadata
{
  EntityId getId();

  /**
   * The entity read from the stored record.
   */
  <T extends AbstractEntity> T getEntity();
}
