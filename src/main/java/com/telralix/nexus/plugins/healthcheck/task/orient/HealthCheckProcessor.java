/*
 * Streams one repository's assets into an Insight scan through a ScanWriter. A walk needs a fixed
 * call order: beforeWalk resets the counters, opens the scan, writes the repository record and
 * configuration properties, and hands the scan to the ClientScanner; then processAsset runs once
 * per asset; then afterWalk writes the summary and configuration and closes the scan. processAsset
 * passes each asset to HealthCheckItemExtractor, which drops assets with no path or SHA-1, and
 * Maven assets that have no GAV id. The scan, writer, start time and counters are instance fields
 * shared across these calls, so one instance can run only one walk at a time.
 */
package com.telralix.nexus.plugins.healthcheck.task.orient;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.client.ClientScanRequest;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.model.ArtifactId;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.maven.MavenFacet;
import org.sonatype.nexus.repository.maven.MavenPath;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.types.ProxyType;

@Named
public class HealthCheckProcessor
    extends ComponentSupport
{
  /**
   * Written into the configuration as "anonymizeArtifactIds"; the ids themselves are always
   * written in clear text.
   */
  private static final boolean ANONYMIZE_HEALTH_CHECK_ITEM_IDS = false;

  private final ProxyType proxyType;

  private final Format maven2Format;

  private final Anonymizer scanAnonymizer;

  private final ClientScanner clientScanner;

  private final NexusIDService idService;

  /**
   * Created in beforeWalk and set back to null in afterWalk, so afterWalk fails with a
   * NullPointerException unless beforeWalk ran first.
   */
  private Scan scan;

  /**
   * Zero until the first beforeWalk; afterWalk never resets it.
   */
  private long start;

  /**
   * Counts every asset passed to processAsset, including those the extractor drops; artifacts
   * counts only the items actually written, and snapshots is a subset of artifacts.
   */
  private int items;

  private int artifacts;

  private int snapshots;

  private ScanWriter scanWriter;

  /**
   * Can be replaced through setHealthCheckItemExtractor; the replacement must be set before
   * processAsset is called.
   */
  private HealthCheckItemExtractor extractor = new HealthCheckItemExtractor();

  @Inject
  HealthCheckProcessor(final Anonymizer anonymizer,
                       final ClientScanner clientScanner,
                       final NexusIDService idService,
                       final ProxyType proxyType,
                       final @Named("maven2") Format maven2Format)
  {
    this.scanAnonymizer = Preconditions.checkNotNull(anonymizer);
    this.clientScanner = Preconditions.checkNotNull(clientScanner);
    this.idService = Preconditions.checkNotNull(idService);
    this.proxyType = Preconditions.checkNotNull(proxyType);
    this.maven2Format = Preconditions.checkNotNull(maven2Format);
  }

  /**
   * Returns true once beforeWalk has run on this instance, even after a walk has finished, because
   * start is never cleared.
   */
  public boolean isStarted() {
    if (start != 0) {
      return true;
    }
    return false;
  }

  public void afterWalk(final Repository repository) throws Exception {
    scan.getSummary().setEndTime();
    scan.getSummary().setFiles(items);
    scan.getSummary().setArchives(artifacts);
    scan.getSummary().setSnapshots(snapshots);

    // The summary is written before the configuration, and closeScan comes last, after both
    // records are on the writer.
    scanWriter.writeSummary(scan.getSummary());
    scanWriter.writeConfiguration(scan.getConfiguration());
    scanWriter.closeScan();

    log.debug("Scan completed for repository {}: {} files, {} artifacts, {} ms",
        repository.getName(),
        items,
        artifacts,
        (System.currentTimeMillis() - start));

    // A second afterWalk without a new beforeWalk would now fail on scan.getSummary().
    scan = null;
  }

  public void beforeWalk(
      final Repository repo,
      final Integer scanRate,
      final ScanWriter scanWriter) throws Exception
  {
    // The counters restart at zero for each walk, so the summary reflects only this repository.
    start = System.currentTimeMillis();
    items = 0;
    artifacts = 0;
    snapshots = 0;
    this.scanWriter = scanWriter;
    scan = new Scan();
    // The scan is opened before any repository or item records are written to it.
    scanWriter.openScan(scan);

    String proxyUrl = null;
    // Only proxy repositories report a remote URL; for hosted or group repositories proxyUrl stays
    // null.
    if (proxyType.equals(repo.getType())) {
      proxyUrl = repo.facet(ProxyFacet.class).getRemoteUrl().toASCIIString();
    }
    // The repository name is passed as both the second and third constructor arguments.
    com.telralix.insight.scan.model.Repository repository = new com.telralix.insight.scan.model.Repository(idService.getNexusID(),
        repo.getName() , repo.getName(), repo.getFormat().getValue(), proxyUrl);
    scanWriter.writeRepository(repository);

    ScanConfiguration scanConfig = scan.getConfiguration();
    scanConfig.setProperty("procArch", "true"); 
    scanConfig.setProperty("operatingSystem", "true");
    scanConfig.setProperty("jreInfo", "true");
    scanConfig.setProperty("ipAddresses", "false");
    scanConfig.setProperty("hashFiles", "true");
    scanConfig.setProperty("fileSizes", "false");
    scanConfig.setProperty("lastAccess", "true");
    scanConfig.setProperty("anonymizeArtifactIds", String.valueOf(ANONYMIZE_HEALTH_CHECK_ITEM_IDS));

    // String.valueOf(Object) applies to the Integer, so a null rate is stored as the string
    // "null".
    scanConfig.setProperty("scanRate", String.valueOf(scanRate));
    scan.getSummary().setStartTime();
    // The start time is set before the scan is handed to the client scanner.
    clientScanner.scan(new ClientScanRequest(scan));

    log.debug("Scanning repository {} with rate of {} files per second", repo.getName(), scanRate);
  }

  public void processAsset(final Repository repository, final Asset asset) throws Exception {
    // The check runs before the increment, so the first progress line is logged on the 1001st
    // asset, when items is still 1000.
    if (log.isDebugEnabled() && (items % 1000 == 0) && (items > 0)) {
      log.debug("Scan progress for repository {}: {} files, {} artifacts, {} ms",
          repository.getName(),
          items,
          artifacts,
          (System.currentTimeMillis() - start));
    }
    items++;

    // The extractor runs in Maven mode only when the repository format equals the injected maven2
    // format.
    HealthCheckItem healthCheckItem = extractor.extract(asset, repository, maven2Format.equals(repository.getFormat()));

    if (healthCheckItem == null) {
      return;
    }

    String id = healthCheckItem.getId();

    DirectoryScanItem item = new DirectoryScanItem();
    item.setSha1(healthCheckItem.getSha1());
    item.setLastAccess(healthCheckItem.getLastAccess());
    item.setId(id);
    item.setPath(healthCheckItem.getPath());
    scanWriter.writeScanItem(item);
    // Incremented only after the item has been written; skipped assets never reach this point.
    artifacts++;
    if (healthCheckItem.isSnapshot()) {
      snapshots++;
    }
  }

  public void setHealthCheckItemExtractor(final HealthCheckItemExtractor extractor) {
    this.extractor = extractor;
  }

  static class HealthCheckItemExtractor {
    public HealthCheckItem extract(Asset asset, Repository repo, final boolean mavenRepository) {
      HealthCheckItem healthCheckItem = new HealthCheckItemImpl(asset, repo, mavenRepository);

      // An asset with no stored SHA-1 checksum is dropped here, whatever its format.
      if (healthCheckItem.getPath() == null || healthCheckItem.getSha1() == null) {
        return null;
      }

      // A Maven asset also needs a GAV id; in other formats mavenPath is null, so the id stays
      // null and the item is still returned.
      if (mavenRepository) {
        if (healthCheckItem.getId() != null) {
          return healthCheckItem;
        }
        else {
          return null;
        }
      }
      return healthCheckItem;
    }

    private static class HealthCheckItemImpl
        implements HealthCheckItem
    {
      private final Asset asset;

      private final Repository repo;

      private final MavenPath mavenPath;

      private final String path;

      private final String id;

      private final boolean snapshot;

      public HealthCheckItemImpl(final Asset asset, final Repository repo, final boolean mavenRepository) {
        this.asset = asset;
        this.repo = repo;
        // The path is parsed with the repository's MavenFacet parser only in Maven mode;
        // createGavId and checkSnapshot both depend on this field.
        this.mavenPath = mavenRepository ? createMavenPath() : null;
        this.id = createGavId(mavenPath);
        this.path = asset.name();
        this.snapshot = checkSnapshot();
      }

      @Override
      public String getId() {
        return id;
      }

      @Override
      public String getPath() {
        return path;
      }

      @Override
      public String getSha1() {
        // The checksum is read from the asset on every call rather than being cached.
        HashCode checksum = asset.getChecksum(HashAlgorithm.SHA1);
        return checksum == null ? null : checksum.toString();
      }

      @Override
      public long getLastAccess() {
        // An asset that has never been downloaded reports 0 as its last access time.
        DateTime lastDownloaded = asset.lastDownloaded();
        if (lastDownloaded != null) {
          return lastDownloaded.getMillis();
        }
        else {
          return 0L;
        }
      }

      @Override
      public boolean isSnapshot() {
        return snapshot;
      }

      private MavenPath createMavenPath() {
        return repo.facet(MavenFacet.class).getMavenPathParser().parsePath(asset.name());
      }

      /**
       * Returns null for non-Maven items, for paths without coordinates, and for checksum,
       * signature and pom files, so the extractor skips these in Maven repositories.
       */
      private String createGavId(MavenPath mavenPath) {
        if (mavenPath == null) {
          return null;
        }

        // skip, if not a GAV artifact file
        if (mavenPath.getCoordinates() == null || 
            mavenPath.isHash() ||
            mavenPath.isSignature() || 
            "pom".equals(mavenPath.getCoordinates().getExtension())) {
          return null;
        }

        MavenPath.Coordinates gav = mavenPath.getCoordinates();
        // IMPORTANT: the `ArtifactId.maven` method signature is `(groupId, artifactId, type, classifier, version)`
        // "type" is what we call "extension"; meaning "jar", "war", "ear", "zip", "pom"...
        // "classifier" is what we call "classifier"
        final String clearTextId = ArtifactId.maven(gav.getGroupId(), gav.getArtifactId(), gav.getExtension(), gav.getClassifier(), gav.getVersion()).getId();
        return clearTextId;
      }

      /**
       * Items in other formats, and Maven paths without coordinates, are never counted as
       * snapshots.
       */
      private boolean checkSnapshot() {
        if (mavenPath != null && mavenPath.getCoordinates() != null) {
          return mavenPath.getCoordinates().isSnapshot();
        }

        return false;
      }
    }
  }
}
