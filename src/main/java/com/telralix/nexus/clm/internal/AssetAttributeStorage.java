/*
 * Keeps a Firewall audit timestamp and quarantine status in each asset's nested "firewall"
 * attributes, together with the SHA-1 the values were recorded against. Setters write the value
 * and the asset's current SHA-1 as the evaluated hash. Getters return a value only while the
 * asset's current SHA-1 still equals that stored hash, so changed content hides results recorded
 * for older content. The reload methods open a transaction, read the persisted copy of the asset
 * and apply the same checks to it.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.hash.HashCode;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
@Singleton
public class AssetAttributeStorage
    extends ComponentSupport
{
  /**
   * Stored as a decimal string and read back through Long.valueOf.
   */
  public static final String ASSET_AUDIT_TIMESTAMP_KEY = "auditAssetTimestamp";

  /**
   * Holds the hex form of the SHA-1 that the stored timestamp and status belong to; a null
   * checksum stores null.
   */
  public static final String ASSET_EVALUATED_HASH_KEY = "evaluated-hash";

  public static final String ASSET_QUARANTINE_STATUS_KEY = "quarantine-status";

  /**
   * Set timestamp
   *
   * @param asset      The asset to write the timestamp to
   * @param auditAssetTimeStamp The time the asset was audited
   */
  public void setAuditTimestamp(final Asset asset, final long auditAssetTimeStamp) {
    NestedAttributesMap firewallAttributes = getFirewallAttributes(asset);
    firewallAttributes.set(ASSET_AUDIT_TIMESTAMP_KEY, Long.toString(auditAssetTimeStamp));
    // Recording the hash here lets getAuditTimestamp return this timestamp only until the asset's
    // SHA-1 changes.
    firewallAttributes.set(ASSET_EVALUATED_HASH_KEY, Objects.toString(asset.getChecksum(HashAlgorithm.SHA1), null));
  }

  /**
   * @param asset The asset whose timestamp is stored
   * @return The timestamp of the asset
   */
  @Nullable
  public Long getAuditTimestamp(final Asset asset) {
    // Objects.equals treats two nulls as equal, so an asset with no SHA-1 and no stored hash still
    // reaches the parse.
    if (Objects.equals(asset.getChecksum(HashAlgorithm.SHA1), getEvaluatedHash(asset))) {
      return AttributeUtils.tryParse(getAttribute(asset, ASSET_AUDIT_TIMESTAMP_KEY), Long::valueOf);
    }
    return null;
  }

  @Nullable
  public Long reloadAuditTimestamp(Repository repository, final Asset asset) {
    // The persisted asset is looked up by the in-memory asset's id and used only if its SHA-1
    // equals the in-memory one, so a value stored for different content yields null.
    return Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      Asset bundleAsset = tx.findAsset(EntityHelper.id(asset));
      return bundleAsset != null && Objects.equals(asset.getChecksum(HashAlgorithm.SHA1), bundleAsset.getChecksum(HashAlgorithm.SHA1))
          ? getAuditTimestamp(bundleAsset)
          : null;
    });
  }

  /**
   * Stores the quarantine status of the specified asset.
   */
  public void setQuarantineStatus(final Asset asset, final QuarantineStatus quarantineStatus, @Nullable final Long auditTimestamp) {
    NestedAttributesMap firewallAttributes = getFirewallAttributes(asset);
    firewallAttributes.set(ASSET_QUARANTINE_STATUS_KEY, quarantineStatus.name());
    // A timestamp recorded for earlier content no longer applies
    if (!Objects.equals(asset.getChecksum(HashAlgorithm.SHA1), getEvaluatedHash(asset))) {
      firewallAttributes.remove(ASSET_AUDIT_TIMESTAMP_KEY);
    }
    firewallAttributes.set(ASSET_EVALUATED_HASH_KEY, Objects.toString(asset.getChecksum(HashAlgorithm.SHA1), null));
    // A null timestamp keeps an earlier one recorded for the same content.
    if (auditTimestamp != null) {
      firewallAttributes.set(ASSET_AUDIT_TIMESTAMP_KEY, auditTimestamp.toString());
    }
  }

  /**
   * @return The stored quarantine status for the specified asset.
   */
  @Nullable
  public QuarantineStatus getQuarantineStatus(final Asset asset) {
    // Example: the stored hash belongs to the old content and the asset now has a different SHA-1,
    // so null is returned even though a status is stored.
    if (Objects.equals(asset.getChecksum(HashAlgorithm.SHA1), getEvaluatedHash(asset))) {
      return AttributeUtils.tryParse(getAttribute(asset, ASSET_QUARANTINE_STATUS_KEY), QuarantineStatus::valueOf);
    }
    return null;
  }

  @Nullable
  public QuarantineStatus reloadQuarantineStatus(Repository repository, final Asset asset) {
    return Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      Asset bundleAsset = tx.findAsset(EntityHelper.id(asset));
      // A missing persisted asset, or one whose SHA-1 differs from the in-memory asset, gives null
      // without reading the status.
      if (bundleAsset != null && Objects.equals(asset.getChecksum(HashAlgorithm.SHA1), bundleAsset.getChecksum(HashAlgorithm.SHA1))) {
        return getQuarantineStatus(bundleAsset);
      }
      return null;
    });
  }

  @Nullable
  public HashCode getEvaluatedHash(final Asset asset) {
    // Turns the stored hex string back into a HashCode so it can be compared with the asset's
    // checksum.
    return AttributeUtils.tryParse(getAttribute(asset, ASSET_EVALUATED_HASH_KEY), HashCode::fromString);
  }

  private String getAttribute(final Asset asset, String key) {
    return getFirewallAttributes(asset).get(key, String.class);
  }

  /**
   * Returns the 'firewall' nested attribute map of the specified asset.
   */
  private NestedAttributesMap getFirewallAttributes(final Asset asset) {
    // Every key this class reads or writes lives under this one child map of the asset's
    // attributes.
    return asset.attributes().child("firewall");
  }

}
