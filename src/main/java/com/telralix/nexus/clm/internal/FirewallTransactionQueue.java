/*
 * Keeps an in-memory, sequence-ordered view of one repository's stored transactions and hands them
 * to an executor while the local node is queue master. add only persists a transaction. It becomes
 * a task when the store's creation event reaches onFirewallTransactionCreated, and leaves when the
 * deletion event reaches onFirewallTransactionDeleted, which also releases threads waiting on it.
 * Each task moves pending → scheduled → running through compare-and-set calls, so it is submitted
 * at most once per pending spell. processTransaction deletes the transaction on success or on a
 * non-retryable failure; otherwise it returns the task to pending and arms the backoff retry task,
 * which later calls retry.
 */
package com.telralix.nexus.clm.internal;

import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * <p>
 * Queue of {@link FirewallTransaction} instances, related to a repository.<br>
 * The queue is wholly managed by the {@link FirewallTransactionQueueRegistry itself}, returned instances of this
 * class are just to provide a public API.
 * @see FirewallTransactionQueueRegistry
 */
public class FirewallTransactionQueue
{
  private static final Logger log = LoggerFactory.getLogger(FirewallTransactionQueue.class);

  private final String repositoryName;

  private final FirewallTransactionQueueRegistry queueRegistry;

  private final FirewallTransactionProcessor transactionProcessor;

  private final RetryWhitelist retryWhitelist;

  private final Executor transactionExecutor;

  private final FirewallTransactionStore transactionStore;

  /**
   * All registered tasks keyed by sequence number. The skip list keeps them ascending, so
   * firstEntry is the oldest and headMap yields every earlier task. Entries are added by register
   * and removed only by unregister on the deletion event.
   */
  private final ConcurrentNavigableMap<Long, FirewallTransactionQueueTransactionTask> transactionTasks =
      new ConcurrentSkipListMap<Long, FirewallTransactionQueueTransactionTask>();

  /**
   * One retry task per queue. Whether it is reset decides if a new arrival runs every runnable
   * task or only nudges the head.
   */
  private final FirewallTransactionQueueRetryTask retryTask;

  /**
   * Evaluation tasks by component path, used by awaitEvaluation. register uses putIfAbsent, so the
   * first task for a path wins. unregister removes the entry only while it still maps to that same
   * task.
   */
  private final ConcurrentMap<String, FirewallTransactionQueueTransactionTask> evalTasks =
      new ConcurrentHashMap<String, FirewallTransactionQueueTransactionTask>();

  /**
   * Update-unquarantined tasks in registration order, so peek returns the oldest one still
   * registered.
   */
  private final Queue<FirewallTransactionQueueTransactionTask> unquarantineTasks =
      new ConcurrentLinkedQueue<FirewallTransactionQueueTransactionTask>();

  FirewallTransactionQueue(final String repositoryName,
                           final FirewallTransactionQueueRegistry queueRegistry,
                           final FirewallTransactionProcessor transactionProcessor,
                           final RetryWhitelist retryWhitelist,
                           final FirewallTransactionStore transactionStore,
                           final Executor transactionExecutor,
                           final ScheduledThreadPoolExecutor retryExecutor)
  {
    this.repositoryName = checkNotNull(repositoryName);
    this.queueRegistry = checkNotNull(queueRegistry);
    this.transactionProcessor = checkNotNull(transactionProcessor);
    this.retryWhitelist = checkNotNull(retryWhitelist);
    this.transactionStore = checkNotNull(transactionStore);
    this.transactionExecutor = checkNotNull(transactionExecutor);
    this.retryTask = new FirewallTransactionQueueRetryTask(this, retryExecutor);
    // Loading only registers stored transactions. Nothing executes until a later creation event, a
    // retry or a master change triggers it.
    load();
  }

  public boolean isEmpty() {
    return transactionTasks.isEmpty();
  }

  public boolean awaitEvaluation(final String path, final long timeout, final TimeUnit unit)
      throws InterruptedException
  {
    FirewallTransactionQueueTransactionTask transactionTask = evalTasks.get(path);
    if (transactionTask != null) {
      log.debug("Awaiting evaluation of component {}:{}", repositoryName, path);
      // execute first transaction to make sure this guy isn't stuck waiting on the list
      executeFirstTransaction();
      return transactionTask.awaitCompletion(timeout, unit);
    }
    // Also returned for a path that was never queued, so callers cannot tell the two cases apart.
    return true; // evaluation not in queue (completed already)
  }

  public boolean awaitUnquarantineUpdates(final long timeout, final TimeUnit unit) throws InterruptedException {
    FirewallTransactionQueueTransactionTask transactionTask = unquarantineTasks.peek();
    if (transactionTask == null) {
      // quick check for an existing transaction failed, so lets add a new one and try and block on that
      add(FirewallTransaction.newRepositoryTransaction(FirewallTransactionType.UPDATE_UNQUARANTINED_COMPONENTS));
      transactionTask = unquarantineTasks.peek();
    }
    if (transactionTask != null) {
      log.debug("Awaiting update of unquarantined components in {}", repositoryName);
      return transactionTask.awaitCompletion(timeout, unit);
    }
    return true; // nothing to wait on (completed already?)
  }

  /**
   * Overwrites any repository name the transaction already carried with this queue's name.
   */
  public void add(final FirewallTransaction transaction) {
    transaction.setRepositoryName(repositoryName);
    log.debug("Adding transaction {}", transaction);
    transactionStore.add(transaction);
    // registration happens automatically upon receiving the FirewallTransactionCreatedEvent
  }

  /**
   * Called from the retry task's run. Only the oldest task is retried; if it succeeds,
   * processTransaction then schedules the rest via executeRunnableTransactions.
   */
  void retry() {
    log.debug("Retrying pending transactions for repository {}", repositoryName);
    executeFirstTransaction();
  }

  private void executeFirstTransaction() {
    Map.Entry<Long, FirewallTransactionQueueTransactionTask> first = transactionTasks.firstEntry();
    if (first != null) {
      executeTransaction(first.getValue());
    }
  }

  /**
   * Walks tasks oldest first. It schedules the first task for each distinct path and stops at the
   * first task without a path, which runs only if no component task precedes it. Example: [A(path
   * x), B(path x), C(no path), D(path y)] schedules A and skips B because x is taken. C is not run
   * because x is pending, and the loop ends before D.
   */
  private void executeRunnableTransactions() {
    final Set<String> pendingComponents = new HashSet<String>();
    for (FirewallTransactionQueueTransactionTask transactionTask : transactionTasks.values()) {
      if (transactionTask.getTransaction().getPath() != null) {
        // execute if not already running and add to pending components
        if (pendingComponents.add(transactionTask.getTransaction().getPath())) {
          executeTransaction(transactionTask);
        }
      }
      else {
        // wait for component transactions to backlog then stop because we may have a transaction for those components waiting
        if (pendingComponents.isEmpty()) {
          executeTransaction(transactionTask);
        }
        break;
      }
    }
  }

  /**
   * Two gates: only the master submits, and markScheduled lets only a pending task through.
   * Scheduled, running or cancelled tasks are left alone.
   */
  private void executeTransaction(final FirewallTransactionQueueTransactionTask transactionTask) {
    if (queueRegistry.isLocalNodeQueueMaster() && transactionTask.markScheduled()) {
      transactionExecutor.execute(transactionTask);
    }
  }

  /**
   * Runs on an executor thread through the task's run. markRunning succeeds only from scheduled,
   * so a task cancelled or unscheduled after submission drops out here.
   */
  void processTransaction(final FirewallTransactionQueueTransactionTask transactionTask) {
    if (!transactionTask.markRunning()) {
      return; // this task isn't allowed to run
    }

    if (!queueRegistry.isLocalNodeQueueMaster()) {
      transactionTask.markPending(); // transaction should not be processed in current queue mode
      return;
    }

    final FirewallTransaction transaction = transactionTask.getTransaction();
    // Stays false on success and when an Error escapes the catch. In both cases the finally block
    // deletes the transaction if this node is still master.
    boolean retry = false;
    try {
      transactionProcessor.processTransaction(repositoryName, transaction);
      // on success, delete transaction
    }
    catch (Exception e) {
      retry = retryWhitelist.doRetry(e); // on fail, check if we should retry
      logTransactionFailed(transaction, e, retry);
    }
    finally {
      // Master status is checked again because it can change while the processor call is in
      // progress. A demoted node returns the task to pending and leaves the stored record intact.
      if (!queueRegistry.isLocalNodeQueueMaster()) {
        transactionTask.markPending(); // transaction should not be deleted in current queue mode
      }
      else if (retry) {
        transactionTask.markPending(); // re-queue for later execution
        retryTask.schedule();
        log.debug("Scheduled retry for transactions of repository {}", repositoryName);
      }
      else {
        log.debug("Deleting transaction {}", transaction);
        // The task leaves transactionTasks only when the deletion event is handled. Until then it
        // stays running, so the executeRunnableTransactions call below cannot resubmit it.
        transactionStore.delete(transaction);
        // Resetting makes isReset true, so later arrivals take the run-everything path again.
        retryTask.reset();
        log.debug("Reset retry for transactions of repository {}", repositoryName);
        executeRunnableTransactions();
      }
    }
  }

  /**
   * Puts the HTTP status into the message for HTTP failures. Retryable failures are logged at warn
   * and include the stack trace only when debug is enabled; final failures always include it.
   */
  private void logTransactionFailed(final FirewallTransaction transaction, final Exception e, final boolean retry) {
    String message = e.getMessage();
    if (e instanceof HttpResponseException) {
      HttpResponseException ex = (HttpResponseException) e;
      message = String.format("HTTP %d - %s", ex.getStatusCode(), ex.getMessage());
    }
    if (retry) {
      log.warn("Could not send update to IQ Server, scheduled for retry: {}. Error was: {}", transaction, message,
          log.isDebugEnabled() ? e : null);
    }
    else {
      log.error("Could not send update to IQ Server: {}. Error was: {}", transaction, message, e);
    }
  }

  /**
   * A store failure is logged and swallowed, leaving the queue with whatever was registered before
   * the exception.
   */
  private void load() {
    try {
      for (FirewallTransaction transaction : transactionStore.list(repositoryName)) {
        register(transaction);
      }
    }
    catch (Exception e) {
      log.error("Could not load transaction log for repository {}", repositoryName, e);
    }
  }

  /**
   * Returns false when the sequence number is already registered. A creation event for a
   * transaction that load already picked up therefore creates no second task and triggers no
   * execution.
   */
  private boolean register(final FirewallTransaction transaction) {
    FirewallTransactionQueueTransactionTask transactionTask = new FirewallTransactionQueueTransactionTask(this, transaction);
    if (this.transactionTasks.putIfAbsent(transaction.getSequenceNumber(), transactionTask) != null) {
      // handle case where transaction was double-registered
      return false;
    }
    log.debug("Registering transaction {}", transaction);
    FirewallTransactionType type = transaction.getType();
    if (FirewallTransactionType.EVALUATE_COMPONENT.equals(type)) {
      this.evalTasks.putIfAbsent(transaction.getPath(), transactionTask);
    }
    else if (FirewallTransactionType.UPDATE_UNQUARANTINED_COMPONENTS.equals(type)) {
      this.unquarantineTasks.add(transactionTask);
    }
    return true;
  }

  /**
   * markCompleted releases any awaitEvaluation or awaitUnquarantineUpdates caller blocked on this
   * task.
   */
  private void unregister(final FirewallTransaction transaction) {
    FirewallTransactionQueueTransactionTask transactionTask = this.transactionTasks.remove(transaction.getSequenceNumber());
    if (transactionTask != null) {
      log.debug("Unregistering transaction {}", transaction);
      transactionTask.markCompleted();
      FirewallTransactionType type = transaction.getType();
      if (FirewallTransactionType.EVALUATE_COMPONENT.equals(type)) {
        this.evalTasks.remove(transaction.getPath(), transactionTask);
      }
      else if (FirewallTransactionType.UPDATE_UNQUARANTINED_COMPONENTS.equals(type)) {
        this.unquarantineTasks.remove(transactionTask);
      }
    }
  }

  void onFirewallTransactionCreated(final FirewallTransaction transaction) {
    if (register(transaction)) {
      if (queueRegistry.isLocalNodeQueueMaster()) {
        if (FirewallTransactionType.DISABLE_REPOSITORY.equals(transaction.getType())) {
          // cancel any pending transactions since we are disabling the repository
          for (FirewallTransactionQueueTransactionTask task : transactionTasks.headMap(transaction.getSequenceNumber(), false).values()) {
            if (task.markCancelled()) {
              transactionStore.delete(task.getTransaction());
            }
          }
        }
        // execute latest transactions
        if (retryTask.isReset()) {
          executeRunnableTransactions();
        }
        else {
          executeFirstTransaction();
        }
      }
    }
  }

  void onFirewallTransactionDeleted(final FirewallTransaction transaction) {
    unregister(transaction);
  }

  /**
   * Called by the registry when the mode flips. On demotion, markUnscheduled only moves scheduled
   * tasks to pending; running tasks finish and hit the master check in the finally block. On
   * promotion, work restarts through the retry task after its current delay, not immediately.
   */
  void onQueueMasterChanged() {
    if (!queueRegistry.isLocalNodeQueueMaster()) {
      // we have become a slave, stop retries and put any scheduled/running transactions back into pending mode
      log.debug("Stopping processing of transactions for repository {}", repositoryName);
      this.retryTask.reset();
      for (FirewallTransactionQueueTransactionTask transactionTask : transactionTasks.values()) {
        transactionTask.markUnscheduled();
      }
    }
    else {
      // we have become the master, schedule any waiting transactions
      log.debug("Starting processing of transactions for repository {}", repositoryName);
      retryTask.schedule();
    }
  }
}
