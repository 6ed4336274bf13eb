/*
 * Listens on the event bus for asset creation and deletion, and turns each event into a firewall
 * transaction on that repository's queue. A created asset queues an evaluation and a deleted asset
 * queues a removal. Both handlers share one filter, so an asset gets no transaction if its
 * repository has audit off or the auditability predicate rejects it. Because of
 * @AllowConcurrentEvents the bus may call the handlers from several threads at once, and the class
 * keeps no state of its own beyond its three collaborators.
 */
package com.telralix.nexus.clm.internal.orient;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.clm.internal.FirewallTransaction;
import com.telralix.nexus.clm.internal.FirewallTransactionQueueRegistry;
import com.telralix.nexus.clm.internal.FirewallTransactionType;
import com.telralix.nexus.clm.internal.IsAssetAuditable;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetCreatedEvent;
import org.sonatype.nexus.repository.storage.AssetDeletedEvent;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Orient mode: queues the evaluation of each auditable asset created in a repository with audit
 * enabled, and its removal from IQ Server when it is deleted.
 */
@Named
@Singleton
public class FirewallAssetEventSubscriber
    extends ComponentSupport
    implements EventAware
{
  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final IsAssetAuditable isAssetAuditable;

  private final FirewallTransactionQueueRegistry transactionQueueRegistry;

  @Inject
  public FirewallAssetEventSubscriber(final RepositoryAttributeStorage repositoryAttributeStorage,
                                      final IsAssetAuditable isAssetAuditable,
                                      final FirewallTransactionQueueRegistry transactionQueueRegistry)
  {
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.isAssetAuditable = checkNotNull(isAssetAuditable);
    this.transactionQueueRegistry = checkNotNull(transactionQueueRegistry);
  }

  /**
   * Runs for each created asset. The transaction carries only the asset's name and the transaction
   * type, not the asset itself.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void onAssetCreated(final AssetCreatedEvent event) {
    queue(event.getRepositoryName(), event.getAsset(), FirewallTransactionType.EVALUATE_COMPONENT);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onAssetDeleted(final AssetDeletedEvent event) {
    queue(event.getRepositoryName(), event.getAsset(), FirewallTransactionType.REMOVE_COMPONENT);
  }

  /**
   * The audit flag is checked first, so the predicate runs only for audited repositories because
   * && short-circuits. The queue is looked up by repository name on every call, not cached.
   */
  private void queue(final String repositoryName, final Asset asset, final FirewallTransactionType type) {
    if (repositoryAttributeStorage.isAuditEnabled(repositoryName) && isAssetAuditable.test(asset)) {
      transactionQueueRegistry.getQueue(repositoryName)
          .add(FirewallTransaction.newComponentTransaction(asset.name(), type));
    }
  }
}
