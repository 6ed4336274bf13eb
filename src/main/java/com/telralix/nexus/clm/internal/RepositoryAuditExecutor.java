/*
 * Submits batches of assets for policy evaluation to a thread pool and tracks their futures, so
 * that failures surface on the caller's thread. Each executeEvaluation first checks finished tasks
 * without blocking and then queues a new EvaluationTask. That task keeps sending the audit request
 * while the retry strategy allows. awaitCompletion blocks on every outstanding future. The first
 * failure cancels all remaining tasks and is rethrown. The undoneFutures list is shared by
 * executeEvaluation, cancelEvaluations and awaitCompletion.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.clm.internal.orient.EvaluationSender;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.scheduling.TaskInterruptedException;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Throwables.propagateIfPossible;

/**
 * Repository audit executor.
 */
@Named
public class RepositoryAuditExecutor
    extends ComponentSupport
{
  private final RepositoryAuditThreadPool threadPool;

  private final EvaluationSender evaluationSender;

  private final Provider<AuditRetryStrategy> retryStrategyProvider;

  private final IQErrorManager iqErrorManager;

  /**
   * Futures submitted but not yet confirmed finished; an entry leaves the list only after a
   * successful get or through cancelEvaluations.
   */
  private final List<Future<?>> undoneFutures;

  private class EvaluationTask
      implements Callable<Void>
  {
    private final Repository repository;

    private final List<Asset> assets;

    public EvaluationTask(final List<Asset> assets, final Repository repository) {
      this.assets = checkNotNull(assets);
      this.repository = checkNotNull(repository);
    }

    @Override
    public Void call() throws Exception {
      // Obtained once per call, so the same strategy instance judges every retry of this task.
      AuditRetryStrategy retryStrategy = retryStrategyProvider.get();
      // keep sending the audit request until it succeeds or the retry strategy gives up
      while (true) {
        try {
          // Errors are cleared before each attempt and added after a failed one. After a success
          // the repository has no recorded errors, and after a final failure it holds only the
          // last one.
          iqErrorManager.reset(repository.getName());

          evaluationSender.sendAuditRequest(assets, repository, "initial_audit");
          return null;
        }
        catch (RuntimeException | IOException e) {
          iqErrorManager.addErrorMessage(repository.getName(), e);
          // When the strategy declines, the exception is rethrown, so the future's get fails with
          // an ExecutionException in checkTasks.
          if (!retryStrategy.retryRequest(e)) {
            log.error("Policy evaluation for components failed", e);
            throw e;
          }
        }
      }
    }
  }

  @Inject
  public RepositoryAuditExecutor(final RepositoryAuditThreadPool threadPool,
                                 final EvaluationSender evaluationSender,
                                 final Provider<AuditRetryStrategy> retryStrategyProvider,
                                 final IQErrorManager iqErrorManager)
  {
    this.threadPool = checkNotNull(threadPool);
    this.evaluationSender = checkNotNull(evaluationSender);
    this.retryStrategyProvider = checkNotNull(retryStrategyProvider);
    this.iqErrorManager = checkNotNull(iqErrorManager);
    undoneFutures = new LinkedList<>();
  }

  public void executeEvaluation(final List<Asset> assets, final Repository repository) throws Exception {
    // This non-blocking pass surfaces any earlier failure before new work is queued; if one task
    // failed, the pending tasks are cancelled, its exception is thrown, and this batch is never
    // submitted.
    checkTasks(false);
    undoneFutures.add(threadPool.submit(new EvaluationTask(assets, repository)));
  }

  public void cancelEvaluations() {
    for (Future<?> future : undoneFutures) {
      // Passing true interrupts tasks that are already running, not just queued ones.
      future.cancel(true);
    }
    undoneFutures.clear();
  }

  public void awaitCompletion() throws Exception {
    checkTasks(true);
  }

  private void checkTasks(final boolean wait) throws Exception {
    Iterator<Future<?>> it = undoneFutures.iterator();
    while (it.hasNext()) {
      Future<?> future = it.next();
      // Without waiting, unfinished futures are skipped, but finished ones still go through get,
      // so successes are removed and failures rethrown.
      if (!future.isDone() && !wait) {
        continue;
      }
      try {
        future.get();
        it.remove();
      }
      catch (ExecutionException e) {
        // One failure cancels every other outstanding task and empties the list; the loop ends
        // here because the exception is thrown.
        cancelEvaluations();
        // Rethrows the cause itself when it is an unchecked exception, an Error or an Exception;
        // otherwise the wrapping ExecutionException is thrown.
        propagateIfPossible(e.getCause(), Exception.class);
        throw e;
      }
      catch (InterruptedException e) {
        cancelEvaluations();

        // The interruption becomes the scheduler's task-interrupted exception, with the original
        // kept as its cause.
        TaskInterruptedException tie = new TaskInterruptedException(e.toString(), false);
        tie.initCause(e);
        throw tie;
      }
    }
  }
}
