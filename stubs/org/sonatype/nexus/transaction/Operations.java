// Stand-in for the host's transactional operations: runs a block in a transaction of the given database.
package org.sonatype.nexus.transaction;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkState;

public class Operations<E extends Exception>
{
  public interface Operation<T, E extends Exception>
  {
    T call() throws E;
  }

  public interface VoidOperation<E extends Exception>
  {
    void run() throws E;
  }

  @Nullable
  private final Supplier<? extends Transaction> db;

  public Operations() {
    this(null);
  }

  private Operations(@Nullable final Supplier<? extends Transaction> db) {
    this.db = db;
  }

  public Operations<E> withDb(final Supplier<? extends Transaction> db) {
    return new Operations<>(db);
  }

  /**
   * The same operations, declaring that the block may throw the given exception type.
   */
  public <X extends Exception> Operations<X> throwing(final Class<X> exceptionType) {
    return new Operations<>(db);
  }

  public void run(final VoidOperation<E> operation) throws E {
    call(() -> {
      operation.run();
      return null;
    });
  }

  /**
   * Runs the block in a new transaction that it can reach through {@link UnitOfWork#currentTx()}:
   * committed when the block returns with the transaction still open, rolled back when it throws.
   * A block run inside another one joins the outer transaction.
   */
  public <T> T call(final Operation<T, E> operation) throws E {
    if (UnitOfWork.peek() != null) {
      return operation.call();
    }
    checkState(db != null, "No database given");
    try (Transaction tx = db.get()) {
      UnitOfWork.begin(tx);
      try {
        tx.begin();
        T result = operation.call();
        if (tx.isActive()) {
          tx.commit();
        }
        return result;
      }
      catch (Throwable e) {
        if (tx.isActive()) {
          tx.rollback();
        }
        throw e;
      }
      finally {
        UnitOfWork.end();
      }
    }
  }
}
