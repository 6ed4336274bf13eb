// Stand-in for the host's unit of work: the transaction of the operation running on this thread.
package org.sonatype.nexus.transaction;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkState;

public final class UnitOfWork
{
  private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();

  private UnitOfWork() {
  }

  @SuppressWarnings("unchecked")
  public static <T extends Transaction> T currentTx() {
    Transaction tx = CURRENT.get();
    checkState(tx != null, "No transaction for current context");
    return (T) tx;
  }

  @Nullable
  static Transaction peek() {
    return CURRENT.get();
  }

  static void begin(final Transaction tx) {
    CURRENT.set(tx);
  }

  static void end() {
    CURRENT.remove();
  }
}
