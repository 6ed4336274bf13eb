// Stand-in for the host's OrientDB database instance: hands out connections to one database.
package org.sonatype.nexus.orient;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

import static com.google.common.base.Preconditions.checkNotNull;

public class DatabaseInstance
{
  private final String url;

  /**
   * @param url the database URL, for example "plocal:/work/db/config"
   */
  public DatabaseInstance(final String url) {
    this.url = checkNotNull(url);
  }

  /**
   * Opens a new connection, creating the database on first use; the caller closes it.
   */
  public synchronized ODatabaseDocumentTx connect() {
    ODatabaseDocumentTx db = new ODatabaseDocumentTx(url);
    if (db.exists()) {
      db.open("admin", "admin");
    }
    else {
      db.create();
    }
    return db;
  }
}
