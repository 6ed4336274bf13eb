/*
 * Walks a repository's assets and writes a health-check scan of them through a ScanWriter taken
 * from the walker context. beforeWalk resets the counters, opens the scan, and writes the
 * repository description and scan configuration. It then hands the scan to the client scanner.
 * processItem turns each asset into a scan item via the extractor, and afterWalk writes the
 * summary and configuration and closes the scan. The scan, writer, counters and start time are
 * instance fields shared by these calls. One instance therefore serves one walk at a time, and the
 * three steps must run in that order.
 */
package com.telralix.nexus.plugins.healthcheck.task;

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

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.orient.maven.MavenFacet;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerProcessor;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.maven.MavenPath;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.types.ProxyType;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.System.currentTimeMillis;

/**
 * Performs the health check scan of the assets of a repository.
 */
@Named
public class HealthCheckProcessor
    extends ComponentSupport
    implements WalkerProcessor
{
  /**
   * Walker context key of the {@link ScanWriter} the scan is written to.
   */
  public static final String CONTEXT_SCAN_WRITER = HealthCheckProcessor.class.getName() + ".scanWriter";

  /**
   * Walker context key of the scan rate (Integer, files per second).
   */
  public static final String CONTEXT_SCAN_RATE = HealthCheckProcessor.class.getName() + ".scanRate";

  /**
   * Constant false, recorded in the scan configuration as anonymizeArtifactIds.
   */
  private static final boolean ANONYMIZE_HEALTH_CHECK_ITEM_IDS = false;

  private final ProxyType proxyType;

  private final Format maven2Format;

  private final Anonymizer scanAnonymizer;

  private final ClientScanner clientScanner;

  private final NexusIDService idService;

  /**
   * Current scan, created in beforeWalk and set back to null in afterWalk.
   */
  private Scan scan;

  /**
   * Start of the current walk in epoch milliseconds; it stays 0 until the first beforeWalk, which
   * is what isStarted tests.
   */
  private long start;

  /**
   * Counts every asset seen, including those the extractor rejects.
   */
  private int items;

  /**
   * Counts only assets written as scan items.
   */
  private int artifacts;

  /**
   * Counts the written items whose Maven coordinates are snapshots.
   */
  private int snapshots;

  private ScanWriter scanWriter;

  /**
   * Replaceable through setHealthCheckItemExtractor.
   */
  private HealthCheckItemExtractor extractor = new HealthCheckItemExtractor();

  @Inject
  HealthCheckProcessor(final Anonymizer anonymizer,
                       final ClientScanner clientScanner,
                       final NexusIDService idService,
                       final ProxyType proxyType,
                       @Named("maven2") final Format maven2Format)
  {
    this.scanAnonymizer = checkNotNull(anonymizer);
    this.clientScanner = checkNotNull(clientScanner);
    this.idService = checkNotNull(idService);
    this.proxyType = checkNotNull(proxyType);
    this.maven2Format = checkNotNull(maven2Format);
  }

  /**
   * Whether the process has been started
   */
  public boolean isStarted() {
    // afterWalk does not reset start, so this stays true after the first walk has finished.
    if (start != 0) {
      return true;
    }
    return false;
  }

  /**
   * Finishes the process after all assets have been walked
   */
  public void afterWalk(final Repository repository) throws Exception {
    //end scan
    scan.getSummary().setEndTime();
    // items includes assets the extractor rejected, so the file count can exceed the archive
    // count.
    scan.getSummary().setFiles(items);
    scan.getSummary().setArchives(artifacts);
    scan.getSummary().setSnapshots(snapshots);

    scanWriter.writeSummary(scan.getSummary());
    scanWriter.writeConfiguration(scan.getConfiguration());
    scanWriter.closeScan();

    log.debug("Scan completed for repository {}: {} files, {} artifacts, {} ms", repository.getName(), items, artifacts,
        currentTimeMillis() - start);

    // Once cleared, calling afterWalk again without a new beforeWalk fails with a
    // NullPointerException instead of rewriting the old scan.
    scan = null;
  }

  /**
   * Starts the process before walking the assets
   */
  public void beforeWalk(final Repository repo, final Integer scanRate, final ScanWriter scanWriter) throws Exception {
    this.start = currentTimeMillis();
    this.items = 0;
    this.artifacts = 0;
    this.snapshots = 0;
    this.scanWriter = scanWriter;

    //this creates the Scan and opens it in the writer
    this.scan = new Scan();
    // The scan must be open in the writer before the repository description and any scan items are
    // written.
    this.scanWriter.openScan(scan);

    String proxyUrl = null;
    // Only proxy repositories record a remote URL; other repository types pass null.
    if (proxyType.equals(repo.getType())) {
      //fetch the proxy url
      proxyUrl = repo.facet(ProxyFacet.class).getRemoteUrl().toASCIIString();
    }
    // The Nexus instance id, the repository name in two positions, the format value and the proxy
    // URL describe the scanned repository.
    final com.telralix.insight.scan.model.Repository repository = new com.telralix.insight.scan.model.Repository(idService
        .getNexusID(), repo.getName(), repo.getName(), repo.getFormat().getValue(), proxyUrl);

    this.scanWriter.writeRepository(repository);

    //configure scan behavior
    final ScanConfiguration scanConfig = this.scan.getConfiguration();
    scanConfig.setProperty("procArch", Boolean.TRUE.toString());
    scanConfig.setProperty("operatingSystem", Boolean.TRUE.toString());
    scanConfig.setProperty("jreInfo", Boolean.TRUE.toString());
    scanConfig.setProperty("ipAddresses", Boolean.FALSE.toString());
    scanConfig.setProperty("hashFiles", Boolean.TRUE.toString());
    scanConfig.setProperty("fileSizes", Boolean.FALSE.toString());
    scanConfig.setProperty("lastAccess", Boolean.TRUE.toString());
    scanConfig.setProperty("anonymizeArtifactIds", String.valueOf(ANONYMIZE_HEALTH_CHECK_ITEM_IDS));
    // A null rate from the walker context is stored as the string "null".
    scanConfig.setProperty("scanRate", String.valueOf(scanRate));

    this.scan.getSummary().setStartTime();

    // Handed to the scanner only after the configuration and start time are set.
    this.clientScanner.scan(new ClientScanRequest(this.scan));

    log.debug("Scanning repository {} with rate of {} files per second", repo.getName(), scanRate);
  }

  /**
   * Process the assets
   */
  protected void processAsset(final Repository repository, final Asset asset)
      throws Exception
  {
    if (log.isDebugEnabled()) {
      // Checked before the increment, so a line is logged once 1000, 2000 and so on assets have
      // been counted, and never for the first asset.
      if (items % 1000 == 0 && items > 0) {
        log.debug("Scan progress for repository {}: {} files, {} artifacts, {} ms", repository.getName(), items,
            artifacts, currentTimeMillis() - start);
      }
    }

    items++;

    final HealthCheckItem healthCheckItem = extractor
        .extract(asset, repository, maven2Format.equals(repository.getFormat()));
    // Rejected assets stay counted in items but produce no scan item and no artifact count.
    if (healthCheckItem == null) {
      return;
    }

    String id = healthCheckItem.getId();

    final DirectoryScanItem item = new DirectoryScanItem();
    item.setSha1(healthCheckItem.getSha1());
    item.setLastAccess(healthCheckItem.getLastAccess());
    item.setId(id);
    item.setPath(healthCheckItem.getPath());

    this.scanWriter.writeScanItem(item);
    artifacts++;
    if (healthCheckItem.isSnapshot()) {
      snapshots++;
    }
  }

  @Override
  public void beforeWalk(final WalkerContext context, final Repository repository) throws Exception {
    // Rate and writer are read from the context keys above; a missing writer makes beforeWalk fail
    // at openScan.
    beforeWalk(repository, (Integer) context.getContext().get(CONTEXT_SCAN_RATE),
        (ScanWriter) context.getContext().get(CONTEXT_SCAN_WRITER));
  }

  @Override
  public void processItem(final WalkerContext context, final Repository repository, final Asset asset)
      throws Exception
  {
    processAsset(repository, asset);
  }

  @Override
  public void afterWalk(final WalkerContext context, final Repository repository) throws Exception {
    afterWalk(repository);
  }

  public void setHealthCheckItemExtractor(final HealthCheckItemExtractor extractor) {
    this.extractor = extractor;
  }

  /**
   * Health check item extractor
   */
  static class HealthCheckItemExtractor
  {
    public HealthCheckItem extract(
        final Asset asset,
        final Repository repo,
        final boolean mavenRepository)
    {
      final HealthCheckItem healthCheckItem = new HealthCheckItemImpl(asset, repo, mavenRepository);
      // Every item needs both a path and a SHA-1 checksum.
      if (healthCheckItem.getPath() == null || healthCheckItem.getSha1() == null) {
        return null;
      }
      // In a Maven repository the id is null for unparsable paths, checksum and signature files
      // and pom files, so these are dropped. Non-Maven assets always have a null id and are still
      // kept.
      if (mavenRepository && healthCheckItem.getId() == null) {
        return null;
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

      public HealthCheckItemImpl(
          final Asset asset,
          final Repository repo,
          final boolean mavenRepository)
      {
        this.asset = asset;
        this.repo = repo;
        // mavenPath must be assigned before createGavId and checkSnapshot read it.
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
      public String getSha1() {
        final HashCode checksum = asset.getChecksum(HashAlgorithm.SHA1);
        // Read from the asset on each call; null when no SHA-1 checksum is stored.
        return checksum == null ? null : checksum.toString();
      }

      @Override
      public long getLastAccess() {
        final DateTime lastDownloaded = asset.lastDownloaded();
        if (lastDownloaded != null) {
          return lastDownloaded.getMillis();
        }
        // Zero stands for an asset that has never been downloaded.
        return 0;
      }

      @Override
      public boolean isSnapshot() {
        return snapshot;
      }

      private MavenPath createMavenPath() {
        return repo.facet(MavenFacet.class).getMavenPathParser().parsePath(asset.name());
      }

      private String createGavId(final MavenPath mavenPath) {
        if (mavenPath == null || mavenPath.getCoordinates() == null
            || mavenPath.isHash() || mavenPath.isSignature()
            || "pom".equals(mavenPath.getCoordinates().getExtension()))
        {
          return null;
        }

        final MavenPath.Coordinates gav = mavenPath.getCoordinates();

        // The id combines group, artifact, extension, classifier and version from the parsed
        // coordinates.
        return ArtifactId
            .maven(gav.getGroupId(), gav.getArtifactId(), gav.getExtension(), gav.getClassifier(), gav.getVersion())
            .getId();
      }

      private boolean checkSnapshot() {
        // Non-Maven assets and paths without coordinates count as non-snapshots.
        if (mavenPath != null && mavenPath.getCoordinates() != null) {
          return mavenPath.getCoordinates().isSnapshot();
        }
        return false;
      }

      @Override
      public String getPath() {
        return path;
      }
    }
  }
}
