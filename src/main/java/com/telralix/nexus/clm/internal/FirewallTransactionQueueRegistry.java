/*
 * Builds one FirewallTransactionQueue per repository on demand, holds it weakly, and routes store
 * creation and deletion events to it. It also decides whether this node is queue master: always
 * when not clustered, otherwise only when it is the oldest node and database quorum is present.
 * The decision is made at start and recomputed on node-added, node-removed and quorum-reset
 * events, and every live queue is told when it flips. The registry owns the retry and transaction
 * executors that all its queues share, and shuts both down on stop.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.node.NodeAddedEvent;
import org.sonatype.nexus.common.node.NodeRemovedEvent;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.orient.quorum.DatabaseQuorumResetEvent;
import org.sonatype.nexus.orient.quorum.DatabaseQuorumService;
import org.sonatype.nexus.thread.NexusThreadFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * <p>
 * Handles the organization of pending {@link FirewallTransaction} instances,
 * grouped by repository, as well as which node in a cluster should be executing and retrying transactions.<br>
 * Each repository has at most a single {@link FirewallTransactionQueue} instance associated with it, which is
 * managed by this registry.
 * @see FirewallTransactionQueue
 */
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
@Named
@Singleton
public class FirewallTransactionQueueRegistry
    extends StateGuardLifecycleSupport
    implements EventAware
{
  private final FirewallTransactionProcessor transactionProcessor;

  private final RetryWhitelist retryWhitelist;

  private final FirewallTransactionStore transactionStore;

  private final ThreadPoolExecutor transactionExecutor;

  private final NodeAccess nodeAccess;

  private final DatabaseQuorumService databaseQuorumService;

  private final ScheduledThreadPoolExecutor retryExecutor;

  /**
   * Weak references let an unused queue be collected. getQueue then builds a new one, whose
   * constructor reloads the repository's transactions from the store.
   */
  private final ConcurrentMap<String, WeakReference<FirewallTransactionQueue>> queuesByRepoName =
      new ConcurrentHashMap<String, WeakReference<FirewallTransactionQueue>>();

  /**
   * Volatile because queues read it without locking. It is written in doStart and inside the
   * synchronized onClusterChanged.
   */
  private volatile boolean localNodeQueueMaster;

  @Inject
  public FirewallTransactionQueueRegistry(final FirewallTransactionProcessor transactionProcessor,
                                          final RetryWhitelist retryWhitelist,
                                          final FirewallTransactionStore transactionStore,
                                          final NodeAccess nodeAccess,
                                          @Nullable final DatabaseQuorumService databaseQuorumService)
  {
    this.transactionProcessor = checkNotNull(transactionProcessor);
    this.retryWhitelist = checkNotNull(retryWhitelist);
    this.transactionStore = checkNotNull(transactionStore);
    this.nodeAccess = checkNotNull(nodeAccess);
    this.databaseQuorumService = databaseQuorumService;
    // A single retry thread. DiscardPolicy silently drops any task the executor rejects, such as
    // one submitted after shutdown.
    this.retryExecutor = new ScheduledThreadPoolExecutor(1,
        new NexusThreadFactory("ftr", "Firewall-Tx-Retry", Thread.MIN_PRIORITY, true),
        new ThreadPoolExecutor.DiscardPolicy());
    // Core and maximum sizes are equal and the work queue is unbounded, so at most poolSize
    // threads (default 20) run and excess tasks wait. allowCoreThreadTimeOut lets idle threads
    // exit after 30 seconds.
    int poolSize = SystemPropertiesHelper.getInteger("nexus.apacheHttpClient4x.connectionPoolSize", 20);
    // use same pool size setting for transaction executor as for the http client
    this.transactionExecutor = new ThreadPoolExecutor(poolSize, poolSize,
        30L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(),
        new NexusThreadFactory("fte", "Firewall-Tx-Execute", Thread.NORM_PRIORITY, true),
        new ThreadPoolExecutor.DiscardPolicy());
    this.transactionExecutor.allowCoreThreadTimeOut(true);
  }

  private void onNexusStopped() {
    // shutdownNow interrupts running work and drops queued tasks without running them. Their
    // stored records are not deleted here.
    transactionExecutor.shutdownNow();
    retryExecutor.shutdownNow();
  }

  ThreadPoolExecutor getTransactionExecutor() {
    return transactionExecutor;
  }

  FirewallTransactionQueue newQueue(final String repositoryName) {
    return new FirewallTransactionQueue(repositoryName, this,
        transactionProcessor, retryWhitelist, transactionStore, transactionExecutor, retryExecutor);
  }

  /**
   * Lock-free get-or-create. If putIfAbsent finds a reference whose queue was collected, the loop
   * tries to replace that stale reference with its own. If another thread replaced it first, the
   * loop re-reads and retries until it holds a live queue. A losing thread's new queue is
   * discarded even though its constructor already loaded from the store.
   */
  public FirewallTransactionQueue getQueue(final String repositoryName)
  {
    WeakReference<FirewallTransactionQueue> queueRef = queuesByRepoName.get(repositoryName);
    FirewallTransactionQueue queue = queueRef != null ? queueRef.get() : null;
    if (null == queue) {
      final FirewallTransactionQueue newQueue = newQueue(repositoryName);

      queueRef = new WeakReference<FirewallTransactionQueue>(newQueue);
      WeakReference<FirewallTransactionQueue> existingRef = queuesByRepoName.putIfAbsent(repositoryName, queueRef);

      queue = existingRef != null ? existingRef.get() : newQueue;

      while (null == queue) {
        if (queuesByRepoName.replace(repositoryName, existingRef, queueRef)) {
          queue = newQueue;
        }
        else {
          existingRef = queuesByRepoName.get(repositoryName);
          queue = existingRef.get();
        }
      }

      log.debug("Initialized queue for repository {}", repositoryName);
    }
    return queue;
  }

  boolean isLocalNodeQueueMaster() {
    return localNodeQueueMaster;
  }

  private boolean shouldLocalNodeBeQueueMaster() {
    // should the local node be the queue master?
    // only if Nexus is not clustered, or we are the oldest node and we have quorum
    if (!nodeAccess.isClustered()) {
      return true;
    }
    else {
      // In clustered mode a missing quorum service fails here with NullPointerException rather
      // than defaulting to slave.
      checkNotNull(databaseQuorumService);
      if (nodeAccess.isOldestNode() && databaseQuorumService.getQuorumStatus().isQuorumPresent()) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void doStart() throws Exception {
    // Sets the initial mode only; no queue is notified here.
    localNodeQueueMaster = shouldLocalNodeBeQueueMaster();
    log.info("Setting queue mode to {}", localNodeQueueMaster ? "master" : "slave");
  }

  @Override
  protected void doStop() throws Exception {
    onNexusStopped();
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onFirewallTransactionCreated(final FirewallTransactionCreatedEvent event) {
    FirewallTransaction transaction = event.getTransaction();
    log.debug("Node {} created transaction {}", event.getRemoteNodeId(), transaction);
    // If this call creates the queue and the store already lists the transaction, load registers
    // it, and the event's own register call then returns false.
    getQueue(transaction.getRepositoryName()).onFirewallTransactionCreated(transaction);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onFirewallTransactionDeleted(final FirewallTransactionDeletedEvent event) {
    FirewallTransaction transaction = event.getTransaction();
    log.debug("Node {} deleted transaction {}", event.getRemoteNodeId(), transaction);
    getQueue(transaction.getRepositoryName()).onFirewallTransactionDeleted(transaction);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onNodeAdded(final NodeAddedEvent event) {
    onClusterChanged(event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onNodeRemoved(final NodeRemovedEvent event) {
    onClusterChanged(event);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onDatabaseQuorumReset(final DatabaseQuorumResetEvent event) {
    onClusterChanged(event);
  }

  /**
   * Synchronized so concurrent cluster events recompute and toggle the flag one at a time; the
   * flag flips only when the recomputed value differs. On demotion, submitted but not yet started
   * tasks are cleared from the executor. They stay scheduled until each queue's
   * onQueueMasterChanged moves them back to pending.
   */
  synchronized void onClusterChanged(final Object event) {
    log.debug("Cluster changed: {}", event);
    if (localNodeQueueMaster != shouldLocalNodeBeQueueMaster()) {
      localNodeQueueMaster = !localNodeQueueMaster;
      log.info("Setting queue mode to {}", localNodeQueueMaster ? "master" : "slave");
      if (!localNodeQueueMaster) {
        transactionExecutor.getQueue().clear();
      }
      // notify all queues so they can reschedule their pending transactions
      // (or disable processing on that queue, may be currently running and need to finish cleanly)
      for (WeakReference<FirewallTransactionQueue> queueRef : queuesByRepoName.values()) {
        final FirewallTransactionQueue queue = queueRef.get();
        if (queue != null) {
          queue.onQueueMasterChanged();
        }
      }
    }
  }
}
