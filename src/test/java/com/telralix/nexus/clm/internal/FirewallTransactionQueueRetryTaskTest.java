/*
 * Checks the retry task's back-off schedule against an executor that records each requested delay.
 * Instead of running the command, the executor parks a no-op, so the test calls run() itself to
 * stand for a retry firing.
 */
package com.telralix.nexus.clm.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

class FirewallTransactionQueueRetryTaskTest
{
  /** Records the delays it is asked for instead of waiting. */
  private static class RecordingExecutor
      extends ScheduledThreadPoolExecutor
  {
    final List<Long> delays = new ArrayList<>();

    RecordingExecutor() {
      super(1);
    }

    @Override
    public ScheduledFuture<?> schedule(final Runnable command, final long delay, final TimeUnit unit) {
      // Delays are stored in milliseconds whatever unit the task passes, so the expected values
      // below are in milliseconds.
      delays.add(unit.toMillis(delay));
      // Parks an empty task an hour ahead, so the returned future is real but nothing the task
      // scheduled ever runs by itself. shutdownNow in the finally block discards it.
      return super.schedule(() -> { }, 1, TimeUnit.HOURS);
    }
  }

  @Test
  void delaysGrowByHalfAndResetStartsOver() {
    FirewallTransactionQueue queue = mock(FirewallTransactionQueue.class);
    RecordingExecutor executor = new RecordingExecutor();
    try {
      FirewallTransactionQueueRetryTask task = new FirewallTransactionQueueRetryTask(queue, executor);
      assertTrue(task.isReset());

      task.schedule();
      task.schedule(); // a retry is outstanding: no second one
      assertEquals(List.of(1000L), executor.delays);
      assertFalse(task.isReset());

      task.run();
      verify(queue, times(1)).retry();
      task.schedule();
      task.run();
      task.schedule();
      // Each delay is the previous one times 1.5: first 1000, then 1000 * 1.5 = 1500, then 1500 *
      // 1.5 = 2250. A run() is needed between schedule() calls for the next one to be accepted.
      assertEquals(List.of(1000L, 1500L, 2250L), executor.delays);

      task.reset();
      assertTrue(task.isReset());
      task.schedule();
      // After reset() the growth starts over from the base delay.
      assertEquals(1000L, executor.delays.get(3));
    }
    finally {
      executor.shutdownNow();
    }
  }
}
