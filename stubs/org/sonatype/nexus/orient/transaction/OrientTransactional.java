// Stand-in for the host's OrientDB transaction helper: runs a function in a transaction on a new connection.
package org.sonatype.nexus.orient.transaction;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.inject.Provider;

import org.sonatype.nexus.orient.DatabaseInstance;

import static com.google.common.base.Preconditions.checkNotNull;

public class OrientTransactional
{
  private static final int MAX_RETRIES = 8;

  private final Provider<DatabaseInstance> databaseInstance;

  private final int attempts;

  private OrientTransactional(final Provider<DatabaseInstance> databaseInstance, final int attempts) {
    this.databaseInstance = checkNotNull(databaseInstance);
    this.attempts = attempts;
  }

  public static OrientTransactional inTx(final Provider<DatabaseInstance> databaseInstance) {
    return new OrientTransactional(databaseInstance, 1);
  }

  /**
   * As {@link #inTx}, running the function again while OrientDB asks for a retry (a concurrent change).
   */
  public static OrientTransactional inTxRetry(final Provider<DatabaseInstance> databaseInstance) {
    return new OrientTransactional(databaseInstance, 1 + MAX_RETRIES);
  }

  public void run(final Consumer<ODatabaseDocumentTx> function) {
    call(db -> {
      function.accept(db);
      return null;
    });
  }

  public <T> T call(final Function<ODatabaseDocumentTx, T> function) {
    for (int attempt = 1; ; attempt++) {
      try {
        return callOnce(function);
      }
      catch (ONeedRetryException e) {
        if (attempt >= attempts) {
          throw e;
        }
      }
    }
  }

  private <T> T callOnce(final Function<ODatabaseDocumentTx, T> function) {
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      db.begin();
      try {
        T result = function.apply(db);
        db.commit();
        return result;
      }
      catch (RuntimeException e) {
        if (db.getTransaction().isActive()) {
          db.rollback();
        }
        throw e;
      }
    }
  }
}
