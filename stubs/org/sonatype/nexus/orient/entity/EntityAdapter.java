// Stand-in for the host's OrientDB entity adapter: maps an entity to documents of one class and posts
// its entity events after the commit.
package org.sonatype.nexus.orient.entity;

import com.google.common.base.Throwables;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.record.impl.ODocument;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.common.entity.EntityEvent;
import org.sonatype.nexus.common.entity.EntityMetadata;
import org.sonatype.nexus.common.event.EventManager;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public abstract class EntityAdapter<T extends AbstractEntity>
    extends ComponentSupport
{
  public enum EventKind
  {
    CREATE, UPDATE, DELETE
  }

  private final String typeName;

  @Nullable
  private EventManager eventManager;

  protected EntityAdapter(final String typeName) {
    this.typeName = checkNotNull(typeName);
  }

  public String getTypeName() {
    return typeName;
  }

  /**
   * The event manager that entity events are posted to; without one no event is posted.
   */
  public void setEventManager(@Nullable final EventManager eventManager) {
    this.eventManager = eventManager;
  }

  /**
   * Creates the class with {@link #defineType} when the database does not have it yet.
   */
  public void register(final ODatabaseDocumentTx db) {
    OSchema schema = db.getMetadata().getSchema();
    OClass type = schema.getClass(typeName);
    if (type == null) {
      type = schema.createClass(typeName);
      defineType(type);
      log.info("Created schema type '{}'", type);
    }
  }

  protected abstract void defineType(OClass type);

  protected abstract T newEntity();

  protected abstract void readFields(ODocument document, T entity) throws Exception;

  protected abstract void writeFields(ODocument document, T entity) throws Exception;

  protected T readEntity(final ODocument document) {
    T entity = newEntity();
    try {
      readFields(document, entity);
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
    entity.setEntityMetadata(new AttachedEntityMetadata(this, document));
    return entity;
  }

  /**
   * Writes the entity into the document and saves it; a CREATE or UPDATE event follows the commit.
   */
  protected ODocument writeEntity(final ODocument document, final T entity) {
    EventKind eventKind = document.getIdentity().isNew() ? EventKind.CREATE : EventKind.UPDATE;
    try {
      writeFields(document, entity);
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
    document.save();
    entity.setEntityMetadata(new AttachedEntityMetadata(this, document));
    afterChange(document.getDatabase(), document, eventKind);
    return document;
  }

  /**
   * Deletes the entity's record; a DELETE event follows the commit.
   */
  protected void deleteDocument(final ODatabaseDocumentTx db, final T entity) {
    ODocument document = document(entity);
    db.delete(document.getIdentity());
    afterChange(db, document, EventKind.DELETE);
  }

  /**
   * The stored document behind an entity that this adapter read or wrote.
   */
  protected ODocument document(final T entity) {
    EntityMetadata metadata = entity.getEntityMetadata();
    checkArgument(metadata instanceof AttachedEntityMetadata, "Entity is not stored: %s", entity);
    return ((AttachedEntityMetadata) metadata).getDocument();
  }

  public boolean sendEvents() {
    return false;
  }

  @Nullable
  public EntityEvent newEvent(final ODocument document, final EventKind eventKind) {
    return null;
  }

  private void afterChange(final ODatabase<?> db,
                           final ODocument document,
                           final EventKind eventKind)
  {
    if (sendEvents()) {
      AfterCommit.run(db, () -> {
        EntityEvent event = newEvent(document, eventKind);
        if (event != null && eventManager != null) {
          eventManager.post(event);
        }
      });
    }
  }
}
