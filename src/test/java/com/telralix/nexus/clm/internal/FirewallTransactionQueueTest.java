/*
 * Drives the firewall transaction queue of one repository by hand. Transactions are fed in as if
 * the store had just created them. The executor is a list that collects the tasks the queue
 * starts, and each test runs those tasks itself, in the order it chooses. The registry mock makes
 * this node the queue master, and the store mock turns each delete into a deleted event, so the
 * queue gets the callbacks that persistence would send. The tests cover one running task per path
 * in order, cancellation by DISABLE_REPOSITORY, and which failures stay queued for retry.
 */
package com.telralix.nexus.clm.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.telralix.nexus.clm.internal.FirewallTransactionType.DISABLE_REPOSITORY;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.ENABLE_QUARANTINE;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.ENABLE_REPOSITORY;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.EVALUATE_COMPONENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The queue's rules, with the store posting its deleted event as the entity adapter does, and an executor that only
 * records what the queue starts (tests run the tasks themselves).
 */
class FirewallTransactionQueueTest
{
  private final FirewallTransactionProcessor processor = mock(FirewallTransactionProcessor.class);

  private final FirewallTransactionStore store = mock(FirewallTransactionStore.class);

  private final List<Runnable> started = new ArrayList<>();

  private final ScheduledThreadPoolExecutor retryExecutor = mock(ScheduledThreadPoolExecutor.class);

  private FirewallTransactionQueue queue;

  private long sequence;

  @BeforeEach
  void setUp() {
    FirewallTransactionQueueRegistry registry = mock(FirewallTransactionQueueRegistry.class);
    // Every test expects the queue to start tasks, so the local node is made the queue master.
    when(registry.isLocalNodeQueueMaster()).thenReturn(true);
    queue = new FirewallTransactionQueue("repo", registry, processor, new RetryWhitelist(), store, started::add,
        retryExecutor);
    // Calls back into the queue synchronously from inside delete. By the time delete returns, the
    // queue has already dropped the transaction, and the assertions after a delete depend on this.
    doAnswer(call -> {
      queue.onFirewallTransactionDeleted(call.getArgument(0));
      return null;
    }).when(store).delete(any());
  }

  /**
   * A null path makes a repository-wide transaction, and any other path makes a component
   * transaction. JUnit builds a new instance for each test, so sequence numbers count up from 1 in
   * each test and give the N in the N:path strings.
   */
  private FirewallTransaction add(final FirewallTransactionType type, final String path) {
    FirewallTransaction transaction = path == null ? FirewallTransaction.newRepositoryTransaction(type)
        : FirewallTransaction.newComponentTransaction(path, type);
    transaction.setRepositoryName("repo");
    transaction.setSequenceNumber(++sequence);
    queue.onFirewallTransactionCreated(transaction);
    return transaction;
  }

  /**
   * Renders each started task as sequence:path in start order, so a repository transaction shows
   * as N:null. The cast assumes every started runnable is a transaction task.
   */
  private List<String> startedPaths() {
    List<String> paths = new ArrayList<>();
    for (Runnable task : started) {
      FirewallTransaction transaction = ((FirewallTransactionQueueTransactionTask) task).getTransaction();
      paths.add(transaction.getSequenceNumber() + ":" + transaction.getPath());
    }
    return paths;
  }

  @Test
  void onePerPathInOrderAndARepositoryTransactionWaitsForThePathsBeforeIt() throws Exception {
    add(EVALUATE_COMPONENT, "a");
    add(EVALUATE_COMPONENT, "a");
    add(EVALUATE_COMPONENT, "b");
    add(ENABLE_QUARANTINE, null);
    add(EVALUATE_COMPONENT, "c");
    // The second "a" (2) waits behind the first. The repository transaction (4) waits for 1 to 3,
    // and "c" (5) waits behind 4, so only 1 and 3 start.
    assertEquals(List.of("1:a", "3:b"), startedPaths());

    started.get(0).run();
    // Running 1 frees path "a", so 2 starts.
    assertEquals(List.of("1:a", "3:b", "2:a"), startedPaths());
    started.get(1).run();
    started.get(2).run();
    // 4 starts only once 1, 2 and 3 have all run.
    assertEquals(List.of("1:a", "3:b", "2:a", "4:null"), startedPaths());
    started.get(3).run();
    // 5 starts only after the repository transaction has run.
    assertEquals(List.of("1:a", "3:b", "2:a", "4:null", "5:c"), startedPaths());
    // With a zero wait, "a" has nothing pending and returns true at once. "c" has started but not
    // run, so it returns false.
    assertTrue(queue.awaitEvaluation("a", 0, TimeUnit.SECONDS));
    assertFalse(queue.awaitEvaluation("c", 0, TimeUnit.SECONDS));
  }

  @Test
  void disableRepositoryCancelsWhatIsPendingBeforeIt() throws Exception {
    FirewallTransaction enable = add(ENABLE_REPOSITORY, null);
    FirewallTransaction evaluate = add(EVALUATE_COMPONENT, "a");
    add(DISABLE_REPOSITORY, null);

    // Adding the disable deletes both pending transactions that came before it through the store.
    verify(store).delete(enable);
    verify(store).delete(evaluate);
    assertTrue(queue.awaitEvaluation("a", 0, TimeUnit.SECONDS));
    started.get(0).run(); // the cancelled ENABLE_REPOSITORY, scheduled before the cancel
    // The cancelled task runs but never reaches the processor.
    verify(processor, never()).processTransaction(eq("repo"), eq(enable));
    // The evaluation of "a" never started, and the disable (3) starts at once because nothing is
    // ahead of it any more.
    assertEquals(List.of("1:null", "3:null"), startedPaths());
  }

  @Test
  void failuresTheWhitelistRetriesStayQueuedOthersAreDropped() throws Exception {
    FirewallTransaction rejected = add(EVALUATE_COMPONENT, "a");
    // The whitelist does not retry a 400 response, so the transaction is deleted after its failed
    // run.
    doThrow(new HttpResponseException(400, "Bad request")).when(processor).processTransaction("repo", rejected);
    started.get(0).run();
    verify(store).delete(rejected);

    FirewallTransaction down = add(EVALUATE_COMPONENT, "b");
    doThrow(new IOException("Connect refused")).when(processor).processTransaction("repo", down);
    started.get(1).run();
    // An IOException is retried, so the transaction stays in the store. retry() starts it again,
    // which gives 2:b twice.
    verify(store, never()).delete(down);
    queue.retry();
    assertEquals(List.of("1:a", "2:b", "2:b"), startedPaths());

    // The whitelist on its own: a 503 and an IOException are retried, while a 404 and a non-I/O
    // exception are not.
    RetryWhitelist whitelist = new RetryWhitelist();
    assertTrue(whitelist.doRetry(new HttpResponseException(503, "")));
    assertFalse(whitelist.doRetry(new HttpResponseException(404, "")));
    assertFalse(whitelist.doRetry(new IllegalArgumentException("Repository not found")));
    assertTrue(whitelist.doRetry(new IOException("timeout")));
  }
}
