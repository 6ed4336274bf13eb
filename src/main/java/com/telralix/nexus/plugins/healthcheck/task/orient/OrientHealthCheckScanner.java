/*
 * Walks all assets of one repository in name-ordered pages of up to 256 and feeds each asset to a
 * health-check processor taken from the provider. The order is fixed: beforeWalk, then each asset
 * with a continuation check before it, then one last check and afterWalk. Each page is read in its
 * own storage transaction, and its assets are processed only after that transaction has finished.
 */
package com.telralix.nexus.plugins.healthcheck.task.orient;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckScannerSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
@Priority(Integer.MAX_VALUE)
public class OrientHealthCheckScanner extends HealthCheckScannerSupport
{
  private final Provider<OrientHealthCheckProcessor> rhcProcessorProvider;

  @Inject
  public OrientHealthCheckScanner(final RepositoryHealthCheckConfigurationService config,
                                  final ScanWriterFactory scanWriterFactory,
                                  final Provider<OrientHealthCheckProcessor> rhcProcessorProvider) {
    super(config, scanWriterFactory);
    this.rhcProcessorProvider = Preconditions.checkNotNull(rhcProcessorProvider);
  }

  @Override
  protected void processAssets(final Cancelable cancelable, final Repository repo, final int scanRate, final ScanWriter writer) throws Exception {
    // Obtained per walk so that beforeWalk, processAsset and afterWalk all act on the same
    // processor.
    OrientHealthCheckProcessor rhcProcessor = rhcProcessorProvider.get();
    rhcProcessor.beforeWalk(repo, scanRate, writer);

    final int limit = 256;
    Optional<String> lastName = Optional.empty();
    List<Asset> needsProcessed = new ArrayList<>(limit);
    // Seeded with 1 so that the loop fetches at least the first page.
    int resultSize = 1;
    while (resultSize > 0) {
      boolean hasLastName = lastName.isPresent();
      // The first page has no lower bound; later pages bind the last name of the previous page.
      Map<String, Object> params = hasLastName ? ImmutableMap.of("lastName", lastName.get()) : Collections.emptyMap();
      log.debug("querying assets by page using name {}", lastName.orElse("NONE"));
      Transactional.operation.withDb(repo.facet(StorageFacet.class).txSupplier()).call(() -> {
        StorageTx tx = UnitOfWork.currentTx();
        Iterables.addAll(needsProcessed,
            tx.findAssets(hasLastName ? "name > :lastName" : null,
                params,
                ImmutableList.of(repo), String.format("ORDER BY name LIMIT %d", limit)));
        return null;
      });

      // Runs after the transaction call returns, so processing does not hold the page transaction
      // open.
      for (Asset asset : needsProcessed) {
        checkContinuation(cancelable, repo);
        rhcProcessor.processAsset(repo, asset);
      }

      // Only an empty page ends the loop. A final page of 100 still causes one more query, and
      // that query returns 0.
      resultSize = needsProcessed.size();
      log.trace("page of assets contained {} results", resultSize);
      if (resultSize > 0) {
        Asset last = needsProcessed.get(needsProcessed.size() - 1);
        lastName = Optional.of(last.name());
        log.debug("clearing process buffer and setting name to {}", lastName.orElse("NONE"));
        // The buffer is reused across pages and must be emptied before the next page is appended.
        needsProcessed.clear();
      }
    }
    checkContinuation(cancelable, repo);
    rhcProcessor.afterWalk(repo);
  }
}
