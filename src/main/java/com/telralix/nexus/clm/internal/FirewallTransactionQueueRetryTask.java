package com.telralix.nexus.clm.internal;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * <p>
 * Schedules retries for {@link FirewallTransactionQueue} instances.
 * @see FirewallTransactionQueue
 */
class FirewallTransactionQueueRetryTask
    implements Runnable
{
  private static final int INITIAL_DELAY = 1000; // 1 second

  private final FirewallTransactionQueue queue;

  private final ScheduledThreadPoolExecutor executor;

  private final AtomicBoolean scheduled = new AtomicBoolean();

  private final AtomicInteger delay = new AtomicInteger(INITIAL_DELAY);

  private volatile Future<?> latest;

  public FirewallTransactionQueueRetryTask(final FirewallTransactionQueue queue,
                                           final ScheduledThreadPoolExecutor executor)
  {
    this.queue = checkNotNull(queue);
    this.executor = checkNotNull(executor);
  }

  /**
   * Resets the current retry delay to its initial value and cancels the next scheduled retry.
   */
  public void reset() {
    delay.set(INITIAL_DELAY);
    cancel();
    // allow scheduling of a new retry
    scheduled.set(false);
  }

  /**
   * Returns {@code true} if the retry delay is or has been reset.
   */
  public boolean isReset() {
    // This is true only when the delay is back at its initial value and no retry is pending. After
    // one schedule() the delay is already 1500 ms, so this stays false until reset().
    return delay.get() <= INITIAL_DELAY && !scheduled.get();
  }

  /**
   * Schedules the next retry for the associated {@link FirewallTransactionQueue}.
   */
  public void schedule() {
    // At most one retry is outstanding at a time. The flag is cleared by run() or reset().
    if (scheduled.compareAndSet(false, true)) {
      // acquiring lock ensures atomicity of the following operations
      synchronized (scheduled) {
        int currentDelay = delay.get();
        // The retry waits the current delay and then grows it: 1000, 1500, 2250, 3375 ms and so
        // on, capped at 3,600,000 ms. At the cap, currentDelay * 3 is 10,800,000, which fits in an
        // int.
        int nextDelay = Math.min(currentDelay * 3 / 2, (int) TimeUnit.MINUTES.toMillis(60)); // increase delay by 50% up to 1 hour max
        if (delay.compareAndSet(currentDelay, nextDelay)) {
          // ensure no pending retry tasks are still waiting to be executed
          cancel();
          // schedule the retry after the delay has elapsed
          latest = executor.schedule(this, currentDelay, TimeUnit.MILLISECONDS);
        }
      }
    }
  }

  private void cancel() {
    Future<?> current = latest;
    if (current != null) {
      current.cancel(false);
    }
  }

  @Override
  public void run() {
    // allow scheduling of a new retry
    scheduled.set(false);
    queue.retry();
  }
}
