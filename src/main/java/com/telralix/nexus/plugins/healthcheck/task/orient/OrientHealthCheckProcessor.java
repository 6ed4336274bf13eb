/*
 * Adapts Orient storage assets for health-check processing. Each asset is wrapped as a
 * health-check item by a replaceable extractor and passed to the inherited processAsset, along
 * with whether the repository's format equals the injected maven2 format. The nested adapter reads
 * path, last-download time and SHA-1 straight from the Asset.
 */
package com.telralix.nexus.plugins.healthcheck.task.orient;

import com.google.common.hash.HashCode;
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckItem;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckProcessorSupport;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.types.ProxyType;

@Named
public class OrientHealthCheckProcessor extends HealthCheckProcessorSupport
{
  /**
   * By default each asset is wrapped in a HealthCheckAssetImpl.
   */
  private HealthCheckItemExtractor<Asset> extractor = new HealthCheckItemExtractor<>(HealthCheckAssetImpl::new);

  @Inject
  OrientHealthCheckProcessor(final Anonymizer anonymizer,
                             final ClientScanner clientScanner,
                             final NexusIDService idService,
                             final ProxyType proxyType,
                             @Named("maven2") final Format maven2Format)
  {
    super(anonymizer, clientScanner, idService, proxyType, maven2Format);
  }

  public void processAsset(final Repository repository, final Asset asset) throws Exception {
    // The cast makes the lambda a Supplier<HealthCheckItem>, so extraction runs only when the
    // supplier is invoked, not when this method is called.
    processAsset(repository,
        (Supplier<HealthCheckItem>) () -> extractor.extract(asset, repository, maven2Format.equals(repository.getFormat())));
  }

  /**
   * Replaces the extractor for every later processAsset call on this instance.
   */
  public void setHealthCheckItemExtractor(final HealthCheckItemExtractor<Asset> extractor) {
    this.extractor = extractor;
  }

  static class HealthCheckAssetImpl extends HealthCheckAsset<Asset> {

    public HealthCheckAssetImpl(final Asset asset) {
      super(asset);
    }

    @Override
    public String getPath() {
      return asset.name();
    }

    @Override
    public long getLastAccess() {
      DateTime lastDownloaded = asset.lastDownloaded();
      // An asset that was never downloaded reports 0, which is the epoch in milliseconds.
      if(lastDownloaded != null) {
        return lastDownloaded.getMillis();
      } else {
        return 0L;
      }
    }

    @Override
    public String getSha1() {
      HashCode checksum = asset.getChecksum(HashAlgorithm.SHA1);
      // Returns null when no SHA-1 is stored; otherwise it returns Guava's lowercase hex form of
      // the hash.
      return checksum == null ? null : checksum.toString();
    }
  }
}
