/*
 * Persists firewall transactions through the entity adapter against the "config" database. At the
 * SCHEMAS lifecycle phase, start opens a connection and has the adapter register its schema. Each
 * public method is guarded, so it is only permitted once the store has reached STARTED. Reads run
 * in a plain transaction and copy their results into immutable lists before the transaction ends,
 * while writes run in a transaction that is retried on conflict.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.collect.ImmutableList;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.orient.DatabaseInstance;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SCHEMAS;
import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;
import static org.sonatype.nexus.orient.transaction.OrientTransactional.inTx;
import static org.sonatype.nexus.orient.transaction.OrientTransactional.inTxRetry;

/**
 * {@link FirewallTransaction} store.
 */
@Named
@Singleton
@ManagedLifecycle(phase = SCHEMAS)
public class FirewallTransactionStore
    extends StateGuardLifecycleSupport
{
  private final Provider<DatabaseInstance> databaseInstance;

  private final FirewallTransactionEntityAdapter entityAdapter;

  @Inject
  public FirewallTransactionStore(final @Named("config") Provider<DatabaseInstance> databaseInstance,
                                  final FirewallTransactionEntityAdapter entityAdapter)
  {
    this.databaseInstance = checkNotNull(databaseInstance);
    this.entityAdapter = checkNotNull(entityAdapter);
  }

  @Override
  protected void doStart() throws Exception {
    // The connection is held only for schema registration and is closed right after.
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      entityAdapter.register(db);
    }
  }

  /**
   * Lists {@link FirewallTransaction}s for a given repository
   */
  @Guarded(by = STARTED)
  public List<FirewallTransaction> list(final String repositoryName) {
    checkNotNull(repositoryName);

    // Copying inside the callback materializes the adapter's results while the transaction is
    // still open; Guava's copy rejects null elements.
    return inTx(databaseInstance)
        .call(db -> ImmutableList.copyOf(entityAdapter.listEntities(db, repositoryName)));
  }

  /**
   * Lists repositories that have stored firewall transactions
   */
  @Guarded(by = STARTED)
  public List<String> listRepositories() {
    return inTx(databaseInstance)
        .call(db -> ImmutableList.copyOf(entityAdapter.listRepositories(db)));
  }

  /**
   * Adds a {@link FirewallTransaction}
   */
  @Guarded(by = STARTED)
  public void add(final FirewallTransaction entity) {
    checkNotNull(entity);

    // Retried because concurrent writers can conflict, so the adapter call may run more than once
    // for one add.
    inTxRetry(databaseInstance).run(db -> entityAdapter.addEntity(db, entity));
  }

  /**
   * Deletes a {@link FirewallTransaction}
   */
  @Guarded(by = STARTED)
  public void delete(final FirewallTransaction entity) {
    checkNotNull(entity);

    inTxRetry(databaseInstance)
        .run(db -> entityAdapter.deleteEntity(db, entity));
  }
}
