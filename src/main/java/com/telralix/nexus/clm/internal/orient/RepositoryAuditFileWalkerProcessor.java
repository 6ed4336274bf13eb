/*
 * Audits the assets of a repository by paging through them in name order and handing the
 * auditable, not-yet-audited ones to a RepositoryAuditExecutor in fixed-size batches. walk parses
 * the evaluation timestamp in beforeWalk and runs the paging loop only if that parse gave a value.
 * It always finishes with afterWalk, which flushes the last partial batch, waits for the executor
 * and clears the repository's audit timestamp. The batch list, counters, start time and parsed
 * timestamp are instance fields shared by these steps, so one walk must finish before another
 * begins on the same instance.
 */
package com.telralix.nexus.clm.internal.orient;

import com.google.common.base.Preconditions;
import com.telralix.nexus.clm.internal.AssetAttributeStorage;
import com.telralix.nexus.clm.internal.AttributeUtils;
import com.telralix.nexus.clm.internal.IsAssetAuditable;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.RepositoryAuditExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Asset audit file walker that pages through a repository's assets and batches them for evaluation.
 */
@Named
public class RepositoryAuditFileWalkerProcessor
    implements com.telralix.nexus.clm.internal.RepositoryAuditFileWalkerProcessor
{
  /**
   * Read once per instance from nexus.firewall.audit.batchSize with a default of 100; it is both
   * the page size of each asset query and the number of queued assets that triggers an evaluation.
   */
  private final int batchSize = SystemPropertiesHelper.getInteger("nexus.firewall.audit.batchSize", 100);

  private long start;

  private static final Logger log = LoggerFactory.getLogger(RepositoryAuditFileWalkerProcessor.class);

  /**
   * Null when the evaluation timestamp could not be parsed, in which case walk visits no assets.
   */
  private Long repositoryAuditTimestamp;

  private final RepositoryAuditExecutor executor;

  private List<Asset> batchedAssets;

  public int getComponentCount() {
    return componentCount;
  }

  /**
   * Counts every asset visited, while componentCount counts only the assets queued for evaluation.
   */
  private int fileCount;

  private final RepositoryAttributeStorage repositoryAttributeStorage;
  private final AssetAttributeStorage assetAttributeStorage;
  private final IsAssetAuditable isAssetAuditable;
  private int componentCount;

  @Inject
  public RepositoryAuditFileWalkerProcessor(final RepositoryAuditExecutor executor,
                                            final RepositoryAttributeStorage repositoryAttributeStorage,
                                            final AssetAttributeStorage assetAttributeStorage,
                                            final IsAssetAuditable isAssetAuditable)
  {
    this.executor = Preconditions.checkNotNull(executor);
    this.repositoryAttributeStorage = Preconditions.checkNotNull(repositoryAttributeStorage);
    this.assetAttributeStorage = Preconditions.checkNotNull(assetAttributeStorage);
    this.isAssetAuditable = Preconditions.checkNotNull(isAssetAuditable);
  }

  private void resetBatch() {
    batchedAssets = new ArrayList<>(batchSize);
  }

  /**
   * Must run before processAssets, because it creates the batch list that processAsset appends to.
   */
  void beforeWalk(final Repository repository, final String evalTimestamp) {
    String repoName = repository.getName();
    start = System.currentTimeMillis();
    repositoryAuditTimestamp = AttributeUtils.tryParse(evalTimestamp, Long::valueOf);

    resetBatch();
    log.debug("Walk started for repository: {} timestamp: {}", repoName, repositoryAuditTimestamp);
  }

  void afterWalk(final Repository repository) throws Exception {
    // Sends the final batch, which holds fewer than batchSize assets; the executor is awaited and
    // the repository timestamp is cleared even when the walk skipped every asset.
    if (!batchedAssets.isEmpty()) {
      executeEvaluation(repository);
    }
    executor.awaitCompletion();
    repositoryAttributeStorage.clearAuditTimestamp(repository.getName());

    if (log.isDebugEnabled()) {
      long millis = System.currentTimeMillis() - start;
      // For example, 250 components in 30000 ms gives 250 * 60000 / 30000 = 500 per minute;
      // because this is float division, a zero duration gives Infinity rather than throwing.
      float componentsPerMinute = componentCount * 60000f / millis;
      log.debug("Audit completed for repository {} in {} ms, {} files, {} components audited ({} per minute)",
          repository.getName(), millis, fileCount, componentCount, componentsPerMinute);
    }
  }

  @Override
  public void walk(final Repository repo, final String evalTimestamp) throws Exception {
    beforeWalk(repo, evalTimestamp);
    if (repositoryAuditTimestamp != null) {
      processAssets(repo);
    }
    else {
      log.debug("Skipped audit for repository: {} invalid timestamp: {}", repo.getName(), evalTimestamp);
    }
    afterWalk(repo);
  }

  private void processAssets(final Repository repo) throws Exception {
    String lastAssetName = null;

    // Keyset paging: each query asks for names greater than the last name of the previous page,
    // and an empty page ends the loop, with cancellation checked before every page.
    for (; ; ) {
      CancelableHelper.checkCancellation();

      Iterable<Asset> assets = findAssets(repo, lastAssetName);

      Asset lastAsset = null;

      for (Asset asset : assets) {
        processAsset(repo, asset);

        lastAsset = asset;
      }

      if (lastAsset == null) {
        break;
      }
      else {
        lastAssetName = lastAsset.name();
      }
    }
  }

  private Iterable<Asset> findAssets(final Repository repository, final String lastAssetName) throws Exception {
    StorageFacet facet = repository.facet(StorageFacet.class);

    return Transactional.operation.withDb(facet.txSupplier())
        .throwing(Exception.class)
        .call(() -> {
          final StorageTx tx = UnitOfWork.currentTx();

          // The first page passes a null condition so it starts from the smallest name; the
          // parameter map is passed even then and holds a null value.
          return tx.findAssets(
              lastAssetName == null ? null : "name > :lastAssetName",
              Collections.singletonMap("lastAssetName", lastAssetName),
              Collections.singleton(repository),
              "ORDER BY name ASC " + "LIMIT " + batchSize
          );
        });
  }

  protected void processAsset(final Repository repository, final Asset asset) throws Exception {
    fileCount++;

    if (shouldAudit(asset)) {
      componentCount++;
      log.trace("Auditing file {}", asset.name());
      batchedAssets.add(asset);

      // A full batch is sent at once, so no more than batchSize assets wait in this list.
      if (batchedAssets.size() >= batchSize) {
        executeEvaluation(repository);
      }
    }
    else {
      log.trace("Not auditing file {}", asset.name());
    }
  }

  private void executeEvaluation(final Repository repository) throws Exception {
    CancelableHelper.checkCancellation();
    // resetBatch allocates a new list instead of clearing the old one, so this class never empties
    // the list it handed to the executor.
    executor.executeEvaluation(batchedAssets, repository);
    resetBatch();
  }

  /**
   * Determines whether to audit an asset: it must be auditable, must not have been audited since the
   * repository audit timestamp, and its blob must not have been updated after that timestamp.
   *
   * @param asset the asset in question
   * @return true if the asset should be audited
   */
  private boolean shouldAudit(final Asset asset) {
    if (isAssetAuditable.test(asset)) {
      Long assetAuditTimestamp = assetAttributeStorage.getAuditTimestamp(asset);

      // With a repository timestamp of 1000, an asset audited at 900 or never audited passes this
      // check, while one audited at 1000 or later does not.
      if (assetAuditTimestamp == null || assetAuditTimestamp < repositoryAuditTimestamp) {
        DateTime blobUpdatedTime = asset.blobUpdated();

        // A blob updated exactly at the repository timestamp or later is skipped; isBefore reads
        // the timestamp as epoch milliseconds.
        if (blobUpdatedTime == null || blobUpdatedTime.isBefore(repositoryAuditTimestamp)) {
          return true;
        }
      }
    }

    return false;
  }
}
