/*
 * Reacts to firewall activation events of repositories. When the activated repository has an audit
 * timestamp stored, it queues an audit of that repository's existing assets on one background
 * thread. The walker comes from a provider on each audit, and the stored timestamp is passed to it
 * as text.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Once IQ Server has enabled a repository, audits the assets the repository already holds, in the
 * background and one repository at a time.
 */
@Named
@Singleton
public class RepositoryAuditStarter
    extends ComponentSupport
    implements EventAware
{
  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final Provider<RepositoryAuditFileWalkerProcessor> walkerProcessorProvider;

  /**
   * One daemon thread, so audits queued by concurrent events run one after another, and the thread
   * does not keep the JVM alive.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(
      new ThreadFactoryBuilder().setNameFormat("firewall-repository-audit-%d").setDaemon(true).build());

  @Inject
  public RepositoryAuditStarter(final RepositoryAttributeStorage repositoryAttributeStorage,
                                final Provider<RepositoryAuditFileWalkerProcessor> walkerProcessorProvider)
  {
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.walkerProcessorProvider = checkNotNull(walkerProcessorProvider);
  }

  /**
   * Starts the audit when the repository has one pending (its audit timestamp is set).
   */
  @Subscribe
  @AllowConcurrentEvents
  public void onRepositoryFirewallActivation(final RepositoryFirewallActivationEvent event) {
    Repository repository = event.getRepository();
    // Read when the event arrives and captured by the task, so this audit uses the value stored at
    // that moment.
    Long auditTimestamp = repositoryAttributeStorage.getAuditTimestamp(repository.getName());
    if (auditTimestamp == null) {
      log.debug("No audit pending for repository {}", repository.getName());
      return;
    }
    // execute returns at once, so event delivery is not held up by the walk.
    executor.execute(() -> {
      log.info("Auditing the assets of repository {}", repository.getName());
      try {
        // get is called inside the task, so each audit builds its own walker.
        walkerProcessorProvider.get().walk(repository, auditTimestamp.toString());
        // The timestamp is read again after the walk, so the log shows what the walk left stored.
        log.info("Audited the assets of repository {}, audit timestamp now {}", repository.getName(),
            repositoryAttributeStorage.getAuditTimestamp(repository.getName()));
      }
      catch (Exception e) {
        // The failure is logged and not rethrown, so audits queued later still run.
        log.error("Audit of repository {} failed", repository.getName(), e);
      }
    });
  }
}
