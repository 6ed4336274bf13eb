package com.telralix.nexus.clm.internal;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * <p>
 * Processes {@link FirewallTransaction} instances.
 * @see FirewallTransactionQueue#processTransaction(FirewallTransactionQueueTransactionTask)
 */
class FirewallTransactionQueueTransactionTask
    implements Runnable
{
  /**
   * State transitions are PENDING to SCHEDULED to RUNNING, and back to PENDING for a retry.
   * PENDING or SCHEDULED can also go to CANCELLED, which is terminal. Completion is tracked only
   * by the latch, not by a state.
   */
  static final int PENDING = 0;

  static final int SCHEDULED = 1;

  static final int RUNNING = 2;

  static final int CANCELLED = 3;

  private final AtomicInteger state = new AtomicInteger(PENDING);

  /**
   * This is a one-shot latch, and countDown is idempotent. Calling markCompleted from both
   * cancellation and unregistration therefore releases waiters once.
   */
  private final CountDownLatch completed = new CountDownLatch(1);

  private final FirewallTransactionQueue queue;

  private final FirewallTransaction transaction;

  public FirewallTransactionQueueTransactionTask(final FirewallTransactionQueue queue,
                                                 final FirewallTransaction transaction)
  {
    this.queue = checkNotNull(queue);
    this.transaction = checkNotNull(transaction);
  }

  /**
   * Returns the transaction associated with this task.
   */
  public FirewallTransaction getTransaction() {
    return transaction;
  }

  @Override
  public void run() {
    queue.processTransaction(this);
  }

  int getState() {
    return state.get();
  }

  /**
   * Sets the state to scheduled if the current state is pending.
   */
  public boolean markScheduled() {
    return state.compareAndSet(PENDING, SCHEDULED);
  }

  /**
   * Sets the state to pending if the current state is scheduled.
   */
  public boolean markUnscheduled() {
    return state.compareAndSet(SCHEDULED, PENDING);
  }

  /**
   * Sets the state to running if the current state is scheduled.
   */
  public boolean markRunning() {
    // only allow this task to run if was previously scheduled
    return state.compareAndSet(SCHEDULED, RUNNING);
  }

  /**
   * Sets the state to pending if the current state is running.
   */
  public boolean markPending() {
    // only allow this task to be marked as pending if it was previously running
    return state.compareAndSet(RUNNING, PENDING);
  }

  /**
   * Sets the state to cancelled if the task is queued or scheduled (cannot cancel task if running).
   */
  public boolean markCancelled() {
    // only allow this task to be cancelled if it was queued or scheduled, do not allow if already running
    if (state.compareAndSet(PENDING, CANCELLED) || state.compareAndSet(SCHEDULED, CANCELLED)) {
      markCompleted();
      return true;
    }
    return false;
  }

  /**
   * Marks this task as completed, releasing any blocked threads (see {@link #awaitCompletion}).
   */
  public void markCompleted() {
    completed.countDown();
  }

  /**
   * Blocks the current thread until the associated transaction is deleted, or the timeout elapses.
   */
  public boolean awaitCompletion(final long timeout, final TimeUnit unit) throws InterruptedException {
    // This returns immediately with true once the task is completed, or returns false when the
    // timeout elapses.
    return completed.await(timeout, unit);
  }

  @Override
  public String toString() {
    // The state is printed as its number, from 0 to 3.
    return state + ", " + transaction;
  }
}
