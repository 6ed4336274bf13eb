// Stand-in for the host's base class of OrientDB schema upgrade steps.
package org.sonatype.nexus.orient;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;

import java.util.function.BiConsumer;

import javax.inject.Provider;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class DatabaseUpgradeSupport
    extends ComponentSupport
{
  public abstract void apply() throws Exception;

  /**
   * Runs the function with a connection to the database and the named class, if the class exists.
   */
  protected void withDatabaseAndClass(final Provider<DatabaseInstance> databaseInstance,
                                      final String className,
                                      final BiConsumer<ODatabaseDocumentTx, OClass> function)
  {
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      OClass type = db.getMetadata().getSchema().getClass(className);
      if (type != null) {
        function.accept(db, type);
      }
    }
  }
}
