// Stand-in for the host's content asset: one asset record as the content API (FluentAsset) sees it.
package org.sonatype.nexus.host;

import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_ATTRIBUTES;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_BLOB_CREATED;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_BLOB_REF;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_NAME;

/**
 * Read from the record when found; {@link #withAttribute} writes the attribute to the record at once.
 */
public class HostContentAsset
    implements FluentAsset
{
  private final HostStorage storage;

  private final ORID rid;

  private final String path;

  private final NestedAttributesMap attributes;

  @Nullable
  private final String blobId;

  @Nullable
  private final AssetBlob blob;

  @Nullable
  private final Component component;

  HostContentAsset(final HostStorage storage, final ODocument document) {
    this.storage = checkNotNull(storage);
    this.rid = document.getIdentity().copy();
    this.path = "/" + document.field(P_NAME);
    this.attributes = new NestedAttributesMap(copy(document.field(P_ATTRIBUTES, OType.EMBEDDEDMAP)));
    this.blobId = document.field(P_BLOB_REF);
    Date created = document.field(P_BLOB_CREATED, OType.DATETIME);
    OffsetDateTime blobCreated = created == null ? null : OffsetDateTime.ofInstant(created.toInstant(),
        ZoneId.systemDefault());
    // This blob only gives its creation time; the host's asset blob also carries its blob
    // reference, size, content type and checksums.
    this.blob = blobCreated == null ? null : () -> blobCreated;
    OIdentifiable link = document.field(HostStorage.P_COMPONENT);
    ODocument componentDocument = link == null ? null : link.getRecord();
    if (componentDocument != null) {
      String name = componentDocument.field(P_NAME);
      String version = componentDocument.field(HostStorage.P_VERSION);
      // Only name and version are given here; the host's component also has a namespace, a kind
      // and its own attributes.
      this.component = new Component()
      {
        @Override
        public String name() {
          return name;
        }

        @Override
        public String version() {
          return version;
        }
      };
    }
    else {
      this.component = null;
    }
  }

  /**
   * The path, with a leading slash.
   */
  @Override
  public String path() {
    return path;
  }

  @Override
  public NestedAttributesMap attributes() {
    return attributes;
  }

  @Override
  public Optional<Component> component() {
    return Optional.ofNullable(component);
  }

  @Override
  public Optional<AssetBlob> blob() {
    return Optional.ofNullable(blob);
  }

  @Override
  public FluentAsset withAttribute(final String key, final Object value) {
    storage.setAttribute(rid, key, value);
    attributes.set(key, copyValue(value));
    return this;
  }

  /**
   * The record id.
   */
  public ORID rid() {
    return rid;
  }

  @Nullable
  String blobId() {
    return blobId;
  }

  @Nullable
  public String contentType() {
    return attributes.get(HostStorage.CONTENT_TYPE, String.class);
  }

  @Override
  public String toString() {
    return "Asset{path=" + path + ", id=" + rid + "}";
  }

  /**
   * A copy detached from the record, nested maps and lists included.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Object> copy(@Nullable final Map<String, Object> map) {
    Map<String, Object> copy = new HashMap<>();
    if (map != null) {
      map.forEach((key, value) -> copy.put(key, copyValue(value)));
    }
    return copy;
  }

  @SuppressWarnings("unchecked")
  static Object copyValue(final Object value) {
    if (value instanceof Map) {
      return copy((Map<String, Object>) value);
    }
    if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      ((List<Object>) value).forEach(each -> list.add(copyValue(each)));
      return list;
    }
    return value;
  }
}
