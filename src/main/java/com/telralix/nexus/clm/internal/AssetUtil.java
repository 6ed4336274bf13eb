package com.telralix.nexus.clm.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.HashCode;

import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.storage.Asset;

/**
 * Helper functions for the firewall audit attributes of assets.
 */
public class AssetUtil
{

  /**
   * The hash for the checksum that was evaluated.
   */
  @VisibleForTesting
  public static final String EVALUATED_HASH = "evaluated-hash";

  /**
   * Not instantiable; every member is static.
   */
  private AssetUtil() {
    // static helper methods only
  }

  /**
   * Checks if the asset has the auditAssetTimestamp attribute.
   *
   * @param asset the asset to check if it has the attribute
   * @return true, if auditAssetTimestamp is present with a value, false otherwise
   */
  public static boolean hasAuditTimestamp(final Asset asset) {
    // Only the key's presence is checked. Any non-null value counts and is never parsed.
    final NestedAttributesMap attributes = getFirewallAttributes(asset);
    if (attributes.get("auditAssetTimestamp") != null) {
      return true;
    }
    return false;
  }

  /**
   * Sets the auditAssetTimestamp on the asset, and assigns the current SHA1 checksum as the hash that has been
   * evaluated in the asset.attributes firewall table:
   * {@code firewall : { auditAssetTimestamp: String, evaluated-hash: String}
   *
   * @param asset     to update
   * @param timestamp of the audit
   */
  public static void setAuditTimestamp(final Asset asset, final long timestamp) {
    final NestedAttributesMap attributes = getFirewallAttributes(asset);
    // Stored as a decimal string, e.g. 1500000000000L becomes "1500000000000".
    attributes.set("auditAssetTimestamp", Long.toString(timestamp));
    // Records the SHA1 the audit saw, so a later getEvaluatedHash can be compared with the asset's
    // current checksum.
    attributes.set(EVALUATED_HASH, Objects.toString(asset.getChecksum(HashAlgorithm.SHA1), null));
  }

  /**
   * The hash code of the digest that was evaluated.
   *
   * @param asset to check the hash of
   * @return hash of the digest for the evaluation
   */
  @Nullable
  public static HashCode getEvaluatedHash(final Asset asset) {
    // Returns null if no evaluated hash was ever recorded. HashCode.fromString requires an
    // even-length hex string and throws IllegalArgumentException otherwise.
    final String hash = getFirewallAttributes(asset).get(EVALUATED_HASH, String.class);
    if (hash != null) {
      return HashCode.fromString(hash);
    }
    return null;
  }

  /**
   * Access the nested attributes map for the firewall information of an asset
   *
   * @param asset
   * @return a nested attributes map for the firewall information for an asset
   */
  public static NestedAttributesMap getFirewallAttributes(final Asset asset) {
    // All firewall audit keys live under the "firewall" child of the asset attributes.
    return asset.attributes().child("firewall");
  }
}
