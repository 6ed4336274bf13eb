package com.telralix.nexus.clm.internal.capability;

import com.telralix.nexus.clm.internal.FirewallTransaction;
import com.telralix.nexus.clm.internal.FirewallTransactionQueue;
import com.telralix.nexus.clm.internal.FirewallTransactionQueueRegistry;
import com.telralix.nexus.clm.internal.FirewallTransactionType;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.capability.support.CapabilitySupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Turns the firewall on for one repository. Activation enables the audit (and quarantine) of the
 * repository and queues its enabling in IQ Server; once IQ Server has enabled it, the repository's
 * existing assets are audited (see {@link com.telralix.nexus.clm.internal.RepositoryAuditStarter}).
 * Passivation queues the disabling and clears the repository's firewall state.
 */
@Named(FirewallAuditCapabilityDescriptor.TYPE_ID)
public class FirewallAuditCapability
    extends CapabilitySupport<FirewallAuditCapabilityConfiguration>
{
  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final FirewallTransactionQueueRegistry transactionQueueRegistry;

  @Inject
  public FirewallAuditCapability(final RepositoryAttributeStorage repositoryAttributeStorage,
                                 final FirewallTransactionQueueRegistry transactionQueueRegistry)
  {
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.transactionQueueRegistry = checkNotNull(transactionQueueRegistry);
  }

  @Override
  protected FirewallAuditCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new FirewallAuditCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final FirewallAuditCapabilityConfiguration config) {
    String repositoryName = config.getRepository();
    long now = System.currentTimeMillis();
    log.info("Enabling firewall for repository {} (quarantine: {})", repositoryName, config.isQuarantine());

    // Assets stored before this time are audited by the repository audit, later ones when
    // downloaded; a repository whose audit was enabled before (the host restarted) keeps its state,
    // and an unfinished audit goes on
    if (!repositoryAttributeStorage.isAuditEnabled(repositoryName)) {
      repositoryAttributeStorage.setAuditEnabled(repositoryName, true);
      repositoryAttributeStorage.setAuditTimestamp(repositoryName, now);
    }
    if (config.isQuarantine() && repositoryAttributeStorage.getQuarantineEnabledTime(repositoryName) == null) {
      repositoryAttributeStorage.setQuarantineEnabledTime(repositoryName, now);
    }

    FirewallTransactionQueue queue = transactionQueueRegistry.getQueue(repositoryName);
    queue.add(FirewallTransaction.newRepositoryTransaction(FirewallTransactionType.ENABLE_REPOSITORY));
    if (config.isQuarantine()) {
      queue.add(FirewallTransaction.newRepositoryTransaction(FirewallTransactionType.ENABLE_QUARANTINE));
    }
  }

  @Override
  protected void onPassivate(final FirewallAuditCapabilityConfiguration config) {
    String repositoryName = config.getRepository();
    log.info("Disabling firewall for repository {}", repositoryName);

    FirewallTransactionQueue queue = transactionQueueRegistry.getQueue(repositoryName);
    if (config.isQuarantine()) {
      queue.add(FirewallTransaction.newRepositoryTransaction(FirewallTransactionType.DISABLE_QUARANTINE));
    }
    queue.add(FirewallTransaction.newRepositoryTransaction(FirewallTransactionType.DISABLE_REPOSITORY));

    repositoryAttributeStorage.clear(repositoryName);
  }
}
