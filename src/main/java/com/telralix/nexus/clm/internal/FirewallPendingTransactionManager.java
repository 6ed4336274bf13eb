/*
 * At startup in the capabilities phase, walks each repository that still has stored firewall
 * transactions. For any repository with no enabled firewall audit capability registered, it asks
 * that repository's queue to retry. The transaction store supplies the repository names, the
 * capability registry decides which of them qualify, and the queue registry hands out the queue to
 * retry.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.clm.internal.capability.FirewallAuditCapabilityDescriptor;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

@ManagedLifecycle(phase = ManagedLifecycle.Phase.CAPABILITIES)
@Singleton
@Named
public class FirewallPendingTransactionManager
    extends StateGuardLifecycleSupport
{
  private final CapabilityRegistry capabilityRegistry;

  private final FirewallTransactionQueueRegistry transactionQueueRegistry;

  private final FirewallTransactionStore transactionStore;

  @Inject
  public FirewallPendingTransactionManager(
      final CapabilityRegistry capabilityRegistry,
      final FirewallTransactionQueueRegistry transactionQueueRegistry,
      final FirewallTransactionStore transactionStore)
  {
    this.capabilityRegistry = Preconditions.checkNotNull(capabilityRegistry);
    this.transactionQueueRegistry = Preconditions.checkNotNull(transactionQueueRegistry);
    this.transactionStore = Preconditions.checkNotNull(transactionStore);
  }

  @Override
  protected void doStart() throws Exception {
    for (String repositoryName : transactionStore.listRepositories()) {
      // Matches only enabled capabilities of the firewall audit type whose repository property
      // equals this name, so a disabled capability counts as absent.
      CapabilityReferenceFilterBuilder.CapabilityReferenceFilter filter = CapabilityReferenceFilterBuilder.capabilities()
          .withType(FirewallAuditCapabilityDescriptor.TYPE)
          .withProperty("repository", repositoryName)
          .enabled();
      if (capabilityRegistry.get(filter).isEmpty()) {
        log.debug("No enabled firewall capability for repository {}, retrying pending transactions", repositoryName);
        // Repositories that do have an enabled capability are not touched here.
        FirewallTransactionQueue queue = transactionQueueRegistry.getQueue(repositoryName);
        queue.retry();
      }
    }
  }
}
