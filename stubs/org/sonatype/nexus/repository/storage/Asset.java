// Stand-in for the host's stored asset (orient storage API).
package org.sonatype.nexus.repository.storage;

import com.google.common.hash.HashCode;

import java.util.HashMap;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.common.hash.HashAlgorithm;

public class Asset
    extends AbstractEntity
{
  String bucket;

  String name;

  String format;

  NestedAttributesMap attributes = new NestedAttributesMap(new HashMap<>());

  @Nullable
  BlobRef blobRef;

  @Nullable
  DateTime blobUpdated;

  @Nullable
  DateTime lastDownloaded;

  public String name() {
    return name;
  }

  public String format() {
    return format;
  }

  public NestedAttributesMap attributes() {
    return attributes;
  }

  /**
   * The checksum kept in the "checksum" attributes under the algorithm's name.
   */
  @Nullable
  public HashCode getChecksum(final HashAlgorithm algorithm) {
    String value = attributes.child("checksum").get(algorithm.name(), String.class);
    return value == null ? null : HashCode.fromString(value);
  }

  @Nullable
  public BlobRef blobRef() {
    return blobRef;
  }

  @Nullable
  public DateTime blobUpdated() {
    return blobUpdated;
  }

  @Nullable
  public DateTime lastDownloaded() {
    return lastDownloaded;
  }

  @Override
  public String toString() {
    return "Asset{bucket=" + bucket + ", name=" + name + "}";
  }
}
