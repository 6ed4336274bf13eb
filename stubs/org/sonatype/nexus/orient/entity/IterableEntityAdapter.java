// Stand-in for the host's entity adapter of a class with many records.
package org.sonatype.nexus.orient.entity;

import com.google.common.collect.Iterables;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.List;

import org.sonatype.nexus.common.entity.AbstractEntity;

public abstract class IterableEntityAdapter<T extends AbstractEntity>
    extends EntityAdapter<T>
{
  protected IterableEntityAdapter(final String typeName) {
    super(typeName);
  }

  public ODocument addEntity(final ODatabaseDocumentTx db, final T entity) {
    return writeEntity(db.newInstance(getTypeName()), entity);
  }

  public void deleteEntity(final ODatabaseDocumentTx db, final T entity) {
    deleteDocument(db, entity);
  }

  /**
   * The entities of the documents, read as the result is iterated.
   */
  protected Iterable<T> transform(final List<ODocument> documents) {
    return Iterables.transform(documents, this::readEntity);
  }
}
