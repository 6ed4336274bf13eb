package com.telralix.nexus.clm.internal.datastore;

import com.telralix.nexus.clm.internal.AttributeUtils;
import com.telralix.nexus.clm.internal.QuarantineStatus;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;

import static com.telralix.nexus.clm.internal.AssetAttributeStorage.ASSET_AUDIT_TIMESTAMP_KEY;
import static com.telralix.nexus.clm.internal.AssetAttributeStorage.ASSET_EVALUATED_HASH_KEY;
import static com.telralix.nexus.clm.internal.AssetAttributeStorage.ASSET_QUARANTINE_STATUS_KEY;

/**
 * Content-mode twin of {@link com.telralix.nexus.clm.internal.AssetAttributeStorage}: keeps audit
 * timestamp and quarantine status in the asset's "firewall" attribute map under the same keys, each
 * valid only for the SHA1 the asset had when it was written, plus the last docker scan id and
 * container image public id.
 */
@Named
@Singleton
public class AssetAttributeStorage
    extends ComponentSupport
{
  public static final String ASSET_LAST_SCAN_ID_KEY = "lastScanId";

  public static final String ASSET_CONTAINER_IMAGE_PUBLIC_ID_KEY = "containerImagePublicId";

  private static final String FIREWALL = "firewall";

  /**
   * @return the audit timestamp, or null when none was stored for the asset's current SHA1
   */
  @Nullable
  public Long getAuditTimestamp(final Asset asset) {
    if (isEvaluatedHashCurrent(asset)) {
      return AttributeUtils.tryParse(getAttribute(asset, ASSET_AUDIT_TIMESTAMP_KEY), Long::valueOf);
    }
    return null;
  }

  /**
   * Reads the audit timestamp from the stored asset; null when it no longer exists or its SHA1
   * differs from the one in hand.
   */
  @Nullable
  public Long reloadAuditTimestamp(final Repository repository, final Asset asset) {
    return reload(repository, asset).map(this::getAuditTimestamp).orElse(null);
  }

  /**
   * Stores the audit timestamp on the stored asset, if its content is still the one in hand.
   */
  public void setAuditTimestamp(final Repository repository, final Asset asset, final long auditTimestamp) {
    update(repository, asset, firewall -> firewall.set(ASSET_AUDIT_TIMESTAMP_KEY, Long.toString(auditTimestamp)));
  }

  /**
   * @return the quarantine status, or null when none was stored for the asset's current SHA1
   */
  @Nullable
  public QuarantineStatus getQuarantineStatus(final Asset asset) {
    if (isEvaluatedHashCurrent(asset)) {
      return AttributeUtils.tryParse(getAttribute(asset, ASSET_QUARANTINE_STATUS_KEY), QuarantineStatus::valueOf);
    }
    return null;
  }

  @Nullable
  public QuarantineStatus reloadQuarantineStatus(final Repository repository, final Asset asset) {
    return reload(repository, asset).map(this::getQuarantineStatus).orElse(null);
  }

  /**
   * Stores the quarantine status on the stored asset, if its content is still the one in hand. A
   * null timestamp keeps any earlier audit timestamp.
   */
  public void setQuarantineStatus(
      final Repository repository,
      final Asset asset,
      final QuarantineStatus quarantineStatus,
      @Nullable final Long auditTimestamp)
  {
    update(repository, asset, firewall -> {
      firewall.set(ASSET_QUARANTINE_STATUS_KEY, quarantineStatus.name());
      if (auditTimestamp != null) {
        firewall.set(ASSET_AUDIT_TIMESTAMP_KEY, auditTimestamp.toString());
      }
    });
  }

  @Nullable
  public String getLastScanId(final Asset asset) {
    return getAttribute(asset, ASSET_LAST_SCAN_ID_KEY);
  }

  public void setLastScanId(final Repository repository, final Asset asset, final String scanId) {
    update(repository, asset, firewall -> firewall.set(ASSET_LAST_SCAN_ID_KEY, scanId));
  }

  @Nullable
  public String getContainerImagePublicId(final Asset asset) {
    return getAttribute(asset, ASSET_CONTAINER_IMAGE_PUBLIC_ID_KEY);
  }

  public void setContainerImagePublicId(final Repository repository, final Asset asset, final String publicId) {
    update(repository, asset, firewall -> firewall.set(ASSET_CONTAINER_IMAGE_PUBLIC_ID_KEY, publicId));
  }

  /**
   * The SHA1 of the asset's content, as lowercase hex, or null when it has none.
   */
  @Nullable
  public static String getSha1(final Asset asset) {
    return asset.attributes().child("checksum").get(HashAlgorithm.SHA1.name(), String.class);
  }

  /**
   * Stored values count only while the current SHA1 equals the evaluated hash.
   */
  private boolean isEvaluatedHashCurrent(final Asset asset) {
    return Objects.equals(getSha1(asset), getAttribute(asset, ASSET_EVALUATED_HASH_KEY));
  }

  /**
   * The stored asset at the same path, if it still has the content of the asset in hand.
   */
  private Optional<FluentAsset> reload(final Repository repository, final Asset asset) {
    return repository.facet(ContentFacet.class).assets().path(asset.path()).find()
        .filter(stored -> Objects.equals(getSha1(asset), getSha1(stored)));
  }

  /**
   * Applies the change to the firewall attributes of the stored asset, and records the SHA1 the
   * values belong to. Nothing is written when the asset was deleted or its content replaced.
   */
  private void update(final Repository repository, final Asset asset, final Consumer<NestedAttributesMap> change) {
    Optional<FluentAsset> stored = reload(repository, asset);
    if (!stored.isPresent()) {
      log.debug("Ignored firewall attributes of stale asset {}:{}", repository.getName(), asset.path());
      return;
    }
    FluentAsset fluentAsset = stored.get();
    NestedAttributesMap firewall = fluentAsset.attributes().child(FIREWALL);
    if (!isEvaluatedHashCurrent(fluentAsset)) {
      // Values written for earlier content no longer apply
      firewall.remove(ASSET_AUDIT_TIMESTAMP_KEY);
      firewall.remove(ASSET_QUARANTINE_STATUS_KEY);
    }
    change.accept(firewall);
    firewall.set(ASSET_EVALUATED_HASH_KEY, getSha1(fluentAsset));
    fluentAsset.withAttribute(FIREWALL, firewall.backing());
  }

  @Nullable
  private String getAttribute(final Asset asset, final String key) {
    return asset.attributes().child(FIREWALL).get(key, String.class);
  }
}
