// Stand-in for the host's entity event: posted after a stored record changed.
package org.sonatype.nexus.common.entity;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class EntityEvent
{
  private final EntityMetadata metadata;

  public EntityEvent(final EntityMetadata metadata) {
    this.metadata = checkNotNull(metadata);
  }

  public <T extends AbstractEntity> T getEntity() {
    return metadata.getEntity();
  }

  /**
   * The node the change came from, or null when it was made on this node; the host runs one node,
   * so every event is local.
   */
  @Nullable
  public String getRemoteNodeId() {
    return null;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{metadata=" + metadata + "}";
  }
}
