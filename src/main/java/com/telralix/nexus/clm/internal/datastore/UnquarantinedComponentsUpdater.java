/*
 * Keeps stored asset quarantine status in step with IQ Server along two paths. For most formats, a
 * repository-wide poll asks IQ Server which component paths were released since the repository's
 * last update timestamp and marks the matching assets ALLOW. The poll is throttled by that
 * timestamp, which lives in RepositoryAttributeStorage and moves forward only after a full pass.
 * For docker, a single asset's manifest is evaluated again and marked ALLOW once it is no longer
 * quarantined. Statuses are written through AssetAttributeStorage, which drops the write if the
 * asset's content has changed.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.nexus.clm.firewall.docker.DockerManifestEvaluationService;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.RestClientProvider;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Content-mode twin of {@link com.telralix.nexus.clm.internal.UnquarantinedComponentsUpdater}:
 * synchronizes the quarantine status of the assets from IQ Server.
 */
@Named
@Singleton
public class UnquarantinedComponentsUpdater
    extends ComponentSupport
{
  /**
   * Each request starts an hour before the last update, so consecutive windows overlap.
   */
  @VisibleForTesting
  static final long ONE_HOUR = TimeUnit.HOURS.toMillis(1);

  private final RestClientProvider restClientProvider;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final AssetAttributeStorage assetAttributeStorage;

  private final DockerManifestEvaluationService dockerManifestEvaluationService;

  /**
   * The minimum gap between polls in ms; the placeholder defaults to 60s, which gives 60000 ms.
   */
  private final long unquarantineUpdateMillis;

  @Inject
  public UnquarantinedComponentsUpdater(final RestClientProvider restClientProvider,
                                        final RepositoryAttributeStorage repositoryAttributeStorage,
                                        final AssetAttributeStorage assetAttributeStorage,
                                        final DockerManifestEvaluationService dockerManifestEvaluationService,
                                        @Named("${nexus.firewall.unquarantineUpdatePeriod:-60s}")
                                        final Time unquarantineUpdatePeriod)
  {
    this.restClientProvider = checkNotNull(restClientProvider);
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.assetAttributeStorage = checkNotNull(assetAttributeStorage);
    this.dockerManifestEvaluationService = checkNotNull(dockerManifestEvaluationService);
    this.unquarantineUpdateMillis = unquarantineUpdatePeriod.toMillis();
  }

  /**
   * Asks IQ Server for the components released since the last update (less one hour) and stores
   * ALLOW on their assets. Skipped when quarantine is off or the last update is more recent than
   * the update period.
   */
  public void requestAndUpdateUnquarantinedComponents(final Repository repository) throws IOException {
    Long lastUpdateTimestamp = repositoryAttributeStorage.getQuarantineLastUpdateTimestamp(repository.getName());
    // Taken before IQ Server is asked. It becomes both the new last update time and the audit
    // timestamp of released assets, so anything released while the request runs falls into the
    // next window.
    long timestamp = System.currentTimeMillis();

    if (lastUpdateTimestamp == null) {
      log.debug("Skipped request for latest unquarantined assets: quarantine is not enabled");
      return;
    }

    // With a period of 60000 ms and a last update at 1000000, a call at 1030000 is skipped because
    // only 30000 ms have passed, while a call at 1060000 goes ahead.
    if ((timestamp - lastUpdateTimestamp) < unquarantineUpdateMillis) {
      log.debug("Skipped request for latest unquarantined assets: {}ms since last update",
          timestamp - lastUpdateTimestamp);
      return;
    }

    RestClient.Repository repositoryClient = restClientProvider.getRepositoryClient(repository.getName());
    Set<String> pathnames;
    try {
      // A last update at 10000000 asks for releases since 6400000. Paths that come back again in
      // the overlapping hour are already ALLOW and are skipped by the status check below.
      pathnames = repositoryClient.getUnquarantinedComponents(lastUpdateTimestamp - ONE_HOUR).pathnames;
    }
    catch (UnsupportedOperationException e) {
      // Returns without moving the last update time, so the next call asks again; an IOException
      // from the client propagates the same way.
      log.debug("IQ Server doesn't support unquarantine request: {}", e.getMessage());
      return;
    }

    for (String pathname : pathnames) {
      // IQ Server pathnames have no leading slash, while asset paths start with one.
      Optional<FluentAsset> asset = repository.facet(ContentFacet.class).assets().path("/" + pathname).find();
      if (!asset.isPresent()) {
        // A missing asset is only logged, and the timestamp below still advances past it.
        log.warn("Could not unquarantine stale asset {}:{}", repository.getName(), pathname);
      }
      else if (assetAttributeStorage.getQuarantineStatus(asset.get()) != QuarantineStatus.ALLOW) {
        log.info("Released quarantined asset {}:{}", repository.getName(), pathname);
        // Both a null and a DENY status are replaced. The write is dropped if the asset's content
        // changed after it was found.
        assetAttributeStorage.setQuarantineStatus(repository, asset.get(), QuarantineStatus.ALLOW, timestamp);
      }
    }

    // Reached only after every pathname has been handled, so a failure earlier leaves the window
    // to be requested again.
    repositoryAttributeStorage.setQuarantineLastUpdateTimestamp(repository.getName(), timestamp);
  }

  /**
   * Docker images are evaluated by the container evaluation, so a denied manifest is evaluated
   * again and ALLOW is stored once it is no longer quarantined.
   */
  public void requestAndUpdateUnquarantinedDockerComponent(final Repository repository, final Asset asset) {
    // Not throttled: each call evaluates the manifest again.
    RepositoryComponentEvaluationDataList evaluationDataList = dockerManifestEvaluationService.evaluate(repository, asset);
    // A null or empty result, or one that is still quarantined, leaves the stored status as it
    // was.
    if (evaluationDataList != null && !evaluationDataList.isEmpty()
        && !evaluationDataList.componentEvalResults.get(0).quarantine) {
      log.info("Released quarantined asset {}:{}", repository.getName(), asset.path());
      assetAttributeStorage.setQuarantineStatus(repository, asset, QuarantineStatus.ALLOW, System.currentTimeMillis());
    }
  }
}
