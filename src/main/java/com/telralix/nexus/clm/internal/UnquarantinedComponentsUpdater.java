/*
 * Asks the IQ Server for component paths released from quarantine and marks the matching assets
 * ALLOW in repository storage. A call does nothing when no last-update timestamp is stored for the
 * repository. It also does nothing when less than the configured period (60 seconds by default)
 * has passed since that timestamp. Otherwise it queries releases since one hour before the stored
 * timestamp and updates the assets in one unit of work, committing every 100 changes. It then
 * stores the current time as the new last-update timestamp. If the server does not support the
 * query, the stored timestamp is left as it was.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.insight.rm.rest.RestClient;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Synchronizes the quarantine status of the assets from IQ Server.
 */
@Named
@Singleton
public class UnquarantinedComponentsUpdater
    extends ComponentSupport
{
  @VisibleForTesting
  static final long ONE_HOUR = TimeUnit.HOURS.toMillis(1);

  /**
   * Number of status changes after which the transaction is committed and reopened, which bounds
   * the size of each commit.
   */
  private static final int BATCH_SIZE = 100;

  private final RestClientProvider restClientProvider;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final AssetAttributeStorage assetAttributeStorage;

  /**
   * Minimum gap in milliseconds between server queries for the same repository, set by
   * nexus.firewall.unquarantineUpdatePeriod.
   */
  private final long unquarantineUpdateMillis;

  @Inject
  public UnquarantinedComponentsUpdater(final RestClientProvider restClientProvider,
                                        final RepositoryAttributeStorage repositoryAttributeStorage,
                                        final AssetAttributeStorage assetAttributeStorage,
                                        @Named("${nexus.firewall.unquarantineUpdatePeriod:-60s}")
                                        final Time unquarantineUpdatePeriod)
  {
    this.restClientProvider = checkNotNull(restClientProvider);
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.assetAttributeStorage = checkNotNull(assetAttributeStorage);
    this.unquarantineUpdateMillis = unquarantineUpdatePeriod.toMillis();
  }

  /**
   * Get latest unquarantined assets, and update them accordingly. Subtract one hour
   * from the quarantine timestamp.
   *
   * @param repository the repository in which to scan assets with changed quarantine status
   */
  public void requestAndUpdateUnquarantinedComponents(final Repository repository) throws IOException {
    Long lastUpdateTimestamp = repositoryAttributeStorage.getQuarantineLastUpdateTimestamp(repository.getName());
    // Taken before querying and reused both as the change time stamped on each released asset and
    // as the stored last-update time.
    long timestamp = System.currentTimeMillis();

    // A missing timestamp is treated as quarantine not enabled, so nothing is queried or written.
    if (lastUpdateTimestamp == null) {
      log.debug("Skipped request for latest unquarantined assets: quarantine is not enabled");
      return;
    }

    // Example with the 60000 ms default: a last update 30000 ms ago skips the query, while one
    // 90000 ms ago proceeds.
    if ((timestamp - lastUpdateTimestamp) < unquarantineUpdateMillis) {
      log.debug("Skipped request for latest unquarantined assets: {}ms since last update",
          timestamp - lastUpdateTimestamp);
      return;
    }

    RestClient.Repository repositoryClient = restClientProvider.getRepositoryClient(repository.getName());
    Set<String> pathnames;
    try {
      // Example: a last update at 7200000 ms asks the server for releases since 3600000 ms.
      pathnames = repositoryClient.getUnquarantinedComponents(lastUpdateTimestamp - ONE_HOUR).pathnames;
    }
    catch (UnsupportedOperationException e) {
      log.debug("IQ Server doesn't support unquarantine request: {}", e.getMessage());
      return;
    }
    TransactionalStoreMetadata.operation.withDb(repository.facet(StorageFacet.class).txSupplier())
        .run(() -> {
          StorageTx tx = UnitOfWork.currentTx();
          int assetCount = 0;
          for (String path : pathnames) {
            // Looked up by asset name within this repository's bucket; a path with no matching
            // asset is only logged.
            Asset asset = tx.findAssetWithProperty("name", path, tx.findBucket(repository));
            if (asset == null) {
              log.warn("Could not unquarantine stale asset {}:{}", repository.getName(), path);
            }
            else {
              QuarantineStatus quarantineStatus = assetAttributeStorage.getQuarantineStatus(asset);
              // Assets already at ALLOW are neither saved nor counted, so paths repeated by
              // overlapping windows cause no writes.
              if (quarantineStatus != QuarantineStatus.ALLOW) {
                log.info("Released quarantined asset {}:{}", repository.getName(), path);
                assetAttributeStorage.setQuarantineStatus(asset, QuarantineStatus.ALLOW, timestamp);
                tx.saveAsset(asset);

                assetCount++;
                // Every 100th change is committed and a new transaction begun; a final partial
                // batch is left to the enclosing operation.
                if (assetCount % BATCH_SIZE == 0) {
                  tx.commit();
                  tx.begin();
                }
              }
            }
          }
        });

    // Reached only when the storage operation returns normally, so a run that throws keeps the old
    // timestamp and the next one repeats its window.
    repositoryAttributeStorage.setQuarantineLastUpdateTimestamp(repository.getName(), timestamp);
  }
}
