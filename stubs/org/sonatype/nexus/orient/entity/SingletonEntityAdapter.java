// Stand-in for the host's entity adapter of a class with at most one record.
package org.sonatype.nexus.orient.entity;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.AbstractEntity;

public abstract class SingletonEntityAdapter<T extends AbstractEntity>
    extends EntityAdapter<T>
{
  protected SingletonEntityAdapter(final String typeName) {
    super(typeName);
  }

  /**
   * The stored entity, or null when there is none.
   */
  @Nullable
  public T get(final ODatabaseDocumentTx db) {
    ODocument document = find(db);
    return document == null ? null : readEntity(document);
  }

  /**
   * Stores the entity as the one record, adding it or overwriting the existing one.
   */
  public void set(final ODatabaseDocumentTx db, final T entity) {
    ODocument document = find(db);
    writeEntity(document != null ? document : db.newInstance(getTypeName()), entity);
  }

  @Nullable
  private ODocument find(final ODatabaseDocumentTx db) {
    for (ODocument document : db.browseClass(getTypeName())) {
      return document;
    }
    return null;
  }
}
