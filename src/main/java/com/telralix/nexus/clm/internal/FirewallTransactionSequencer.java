/*
 * Hands out per-repository counters, kept as one record per repository name in a dedicated
 * OrientDB class. register creates that class, its two mandatory properties and a unique index on
 * the name, and must have run before next or dropIfUnused touch the class. next bumps the counter
 * with a single upsert on a copy of the connection, outside any transaction, and retries when a
 * concurrent change conflicts. The first call for a name returns 1 and each later call returns one
 * more. dropIfUnused removes a counter only when no repository record carries that name.
 */
package com.telralix.nexus.clm.internal;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.OIndexNameBuilder;

/**
 * Manages per-repository transaction sequences.
 */
@Named
@Singleton
public class FirewallTransactionSequencer
    extends ComponentSupport
{
  static final String DB_CLASS = new OClassNameBuilder()
      .prefix("firewall")
      .type("transaction_sequence")
      .build();

  static final String P_NAME = "name";

  static final String P_VALUE = "value";

  /**
   * The unique index on name keeps at most one counter record per repository, which the upsert
   * below relies on to find or create a single row.
   */
  private static final String I_NAME = new OIndexNameBuilder()
      .type(DB_CLASS)
      .property(P_NAME)
      .build();
  /**
   * Both placeholders take the repository name. The first is written on upsert, so a newly created
   * record carries its name, and the second selects an existing record. RETURN AFTER yields the
   * record with its incremented value.
   */
  private static final String SQL_INCREMENT = new StringBuilder()
      .append("UPDATE ").append(DB_CLASS)
      .append(" SET ").append(P_NAME).append(" = ? INCREMENT ").append(P_VALUE).append(" = 1")
      .append(" UPSERT RETURN AFTER WHERE ").append(P_NAME).append(" = ? LIMIT 1")
      .toString();

  /**
   * The subquery makes the delete a no-op while a repository with the same name still exists; both
   * placeholders are the repository name.
   */
  private static final String SQL_DROP = new StringBuilder()
      .append("DELETE FROM ").append(DB_CLASS)
      .append(" WHERE ").append(P_NAME).append(" = ? AND ").append(P_NAME)
      .append(" NOT IN (SELECT repository_name FROM repository WHERE repository_name = ?)")
      .toString();

  public void register(final ODatabaseDocumentTx db) {
    OSchema schema = db.getMetadata().getSchema();
    OClass type = schema.getClass(DB_CLASS);
    // An existing class is left untouched, including its properties and index, so repeated calls
    // are harmless.
    if (type == null) {
      type = schema.createClass(DB_CLASS);
      type.createProperty(P_NAME, OType.STRING)
          .setMandatory(true)
          .setNotNull(true);
      type.createProperty(P_VALUE, OType.LONG)
          .setMandatory(true)
          .setNotNull(true);
      type.createIndex(I_NAME, OClass.INDEX_TYPE.UNIQUE, new String[]{P_NAME});

      log.debug("Created schema type '{}': properties={}, indexes={}", type, type.properties(), type.getIndexes());
    }
  }

  /**
   * Returns the next value of the sequence associated with the given repository name.
   */
  public long next(final ODatabaseDocumentTx db, final String repositoryName) {
    // Incrementing on a copy keeps the counter update out of the caller's transaction; the copy is
    // closed when the block exits.
    try (ODatabaseDocumentInternal noTxDb = db.copy()) { // access the DB without a transaction
      noTxDb.activateOnCurrentThread();

      // if we have too many retries rethrow the last ONeedRetryException
      int retries = 0;
      while (true) {
        List<ODocument> records;
        try {
          records = noTxDb.command(new OCommandSQL(SQL_INCREMENT))
              .execute(repositoryName, repositoryName);

        }
        catch (ONeedRetryException e) {
          // The counter starts at 0 and is checked before it is incremented, so up to 101 retries
          // happen and the 102nd failed attempt rethrows.
          if (retries > 100) {
            throw e;
          }
          retries++;
          continue; // if a concurrent execution has occurred, retry again
        }

        // After a successful upsert the first returned record is the counter for this name.
        ODocument sequence = records.get(0);
        long value = sequence.field(P_VALUE);

        if (value == 1) {
          log.debug("Initialized sequence for repository {}", repositoryName);
        }

        return value;
      }
    }
    finally {
      // Runs after the copy is closed and makes the caller's database current on this thread
      // again, since activating the copy replaced it.
      db.activateOnCurrentThread();
    }
  }

  /**
   * Drops the sequence associated with the given repository name if that repository no longer exists in the database.
   */
  public void dropIfUnused(final ODatabaseDocumentTx db, final String repositoryName) {
    int deletedRecords = db.command(new OCommandSQL(SQL_DROP))
        .execute(repositoryName, repositoryName);
    if (deletedRecords > 0) {
      log.debug("Deleted sequence for repository {}", repositoryName);
    }
  }
}
