package com.telralix.nexus.clm.internal;

import com.google.common.annotations.VisibleForTesting;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.NotFoundException;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Util for getting and setting {@link Asset} quarantine status
 */
@Named
@Singleton
public class QuarantineStatusUtil
    extends ComponentSupport
{
  /**
   * The status is stored as the enum constant's name under this key in the asset's firewall
   * attributes.
   */
  @VisibleForTesting
  public static final String QUARANTINED_STATUS = "quarantine-status";

  /**
   * Buffer (in milliseconds) added to the repository quarantine enabled time before comparing it with the asset blob
   * created time.
   */
  @VisibleForTesting
  public static final int CLOCK_SYNCHRONIZATION_BUFFER_MILLIS = 1000;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  @Inject
  public QuarantineStatusUtil(final RepositoryAttributeStorage repositoryAttributeStorage) {
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
  }

  /**
   * Reload the provided {@link Asset}, from the database, and get its {@link QuarantineStatus}. This
   * ensures the quarantine status that is returned is up-to-date.
   *
   * @param repository of the asset
   * @param asset      to reload
   * @return the most up-to-date {@link QuarantineStatus}
   */
  public QuarantineStatus reloadQuarantineStatus(final Repository repository, final Asset asset) {
    log.trace("Reloading asset {}:{} to get its up-to-date quarantine status", repository.getName(), asset.name());

    // Reads in a fresh transaction so that changes committed while the request waited are seen. A
    // deleted asset raises NotFoundException, which the handler turns into 404.
    Asset reloadedAsset = Transactional.operation
        .withDb(repository.facet(StorageFacet.class).txSupplier())
        .call(() -> {
          StorageTx tx = UnitOfWork.currentTx();
          Asset storedAsset = tx.findAsset(EntityHelper.id(asset), tx.findBucket(repository));
          if (storedAsset == null) {
            throw new NotFoundException(String.format("Asset %s has been deleted from %s", asset.name(),
                repository.getName()));
          }
          return storedAsset;
        });

    return getQuarantineStatus(repository, reloadedAsset);
  }

  /**
   * Is the Asset quarantinable. It needs to be created after the repository quarantine enabled time.
   */
  public boolean isQuarantinable(final Repository repository, final Asset asset) {
    Long repositoryQuarantineEnabledTime = repositoryAttributeStorage.getQuarantineEnabledTime(repository.getName());
    log.trace("Quarantine Enable Time {}", repositoryQuarantineEnabledTime);
    // Quarantine is off for this repository, so no asset is quarantinable and every status
    // resolves to ALLOW.
    if (repositoryQuarantineEnabledTime == null) {
      return false;
    }
    // Uses the blob's creation time, not the asset record's.
    DateTime assetCreated = Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(
        () -> {
          StorageTx tx = UnitOfWork.currentTx();
          return tx.requireBlob(asset.blobRef()).getMetrics().getCreationTime();
        });
    log.trace("Asset with path {} has Created Time {}, Quarantine Enable Time {}", asset.name(),
        assetCreated, repositoryQuarantineEnabledTime);
    // Assets created before the quarantine enabled time (plus the buffer) are not quarantinable
    if (assetCreated.isBefore(repositoryQuarantineEnabledTime + CLOCK_SYNCHRONIZATION_BUFFER_MILLIS)) {
      return false;
    }
    return true;
  }

  /**
   * Get the {@link QuarantineStatus} of an {@link Asset}
   */
  public QuarantineStatus getQuarantineStatus(final Repository repository, final Asset asset) {
    // The quarantinable check comes first, so a status stored on an older asset is ignored.
    if (!isQuarantinable(repository, asset)) {
      return QuarantineStatus.ALLOW;
    }
    String quarantineStatusString = AssetUtil.getFirewallAttributes(asset).get(QUARANTINED_STATUS, String.class);
    if (quarantineStatusString == null) {
      // A quarantinable asset with no stored status is still awaiting evaluation.
      return QuarantineStatus.PENDING;
    }
    // valueOf throws IllegalArgumentException for a stored name that matches no constant.
    return QuarantineStatus.valueOf(quarantineStatusString);
  }

  /**
   * Set the {@link QuarantineStatus} of an {@link Asset}
   */
  public void setQuarantineStatus(final Asset asset, final QuarantineStatus status) {
    AssetUtil.getFirewallAttributes(asset).set(QUARANTINED_STATUS, status.name());
  }

  /**
   * Clear the {@link QuarantineStatus} of an {@link Asset}
   */
  public static void clearQuarantineStatus(final Asset asset) {
    AssetUtil.getFirewallAttributes(asset).remove(QUARANTINED_STATUS);
  }

}
