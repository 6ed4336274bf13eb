// Stand-in for the host's metadata of an entity attached to an OrientDB document.
package org.sonatype.nexus.orient.entity;

import com.orientechnologies.orient.core.record.impl.ODocument;

import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.entity.EntityMetadata;

import static com.google.common.base.Preconditions.checkNotNull;

public class AttachedEntityMetadata
    implements EntityMetadata
{
  private final EntityAdapter<?> owner;

  private final ODocument document;

  public AttachedEntityMetadata(final EntityAdapter<?> owner, final ODocument document) {
    this.owner = checkNotNull(owner);
    this.document = checkNotNull(document);
  }

  public ODocument getDocument() {
    return document;
  }

  /**
   * The record id, read when asked, so that a record added in a transaction has its final id after
   * the commit.
   */
  @Override
  public EntityId getId() {
    String value = document.getIdentity().toString();
    return () -> value;
  }

  /**
   * A new entity read from the document.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T extends AbstractEntity> T getEntity() {
    return (T) owner.readEntity(document);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{id=" + document.getIdentity() + ", type=" + owner.getTypeName() + "}";
  }
}
