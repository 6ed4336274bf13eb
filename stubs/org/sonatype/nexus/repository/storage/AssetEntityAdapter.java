// Stand-in for the host's asset entity adapter: assets are records of the class "asset" in the component database.
package org.sonatype.nexus.repository.storage;

import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

public class AssetEntityAdapter
    extends IterableEntityAdapter<Asset>
{
  public static final String DB_CLASS = "asset";

  public static final String P_BUCKET = "bucket";

  public static final String P_NAME = "name";

  public static final String P_FORMAT = "format";

  public static final String P_ATTRIBUTES = "attributes";

  public static final String P_BLOB_REF = "blob_ref";

  public static final String P_BLOB_CREATED = "blob_created";

  public static final String P_BLOB_UPDATED = "blob_updated";

  public static final String P_LAST_DOWNLOADED = "last_downloaded";

  public AssetEntityAdapter() {
    super(DB_CLASS);
  }

  @Override
  protected void defineType(final OClass type) {
    type.createProperty(P_BUCKET, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_NAME, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_FORMAT, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_ATTRIBUTES, OType.EMBEDDEDMAP);
    type.createProperty(P_BLOB_REF, OType.STRING);
    type.createProperty(P_BLOB_CREATED, OType.DATETIME);
    type.createProperty(P_BLOB_UPDATED, OType.DATETIME);
    type.createProperty(P_LAST_DOWNLOADED, OType.DATETIME);
    type.createIndex(DB_CLASS + "_" + P_BUCKET + "_" + P_NAME + "_idx", OClass.INDEX_TYPE.UNIQUE, P_BUCKET, P_NAME);
  }

  @Override
  protected Asset newEntity() {
    return new Asset();
  }

  @Override
  protected void readFields(final ODocument document, final Asset entity) {
    entity.bucket = document.field(P_BUCKET);
    entity.name = document.field(P_NAME);
    entity.format = document.field(P_FORMAT);
    Map<String, Object> attributes = document.field(P_ATTRIBUTES, OType.EMBEDDEDMAP);
    entity.attributes = new NestedAttributesMap(copy(attributes));
    String blobRef = document.field(P_BLOB_REF);
    entity.blobRef = blobRef == null ? null : new BlobRef(blobRef);
    entity.blobUpdated = toDateTime(document.field(P_BLOB_UPDATED, OType.DATETIME));
    entity.lastDownloaded = toDateTime(document.field(P_LAST_DOWNLOADED, OType.DATETIME));
  }

  /**
   * The blob_created property defined above is neither written here nor read by readFields, so
   * saving an asset leaves the stored value as it was; the host's Asset carries it as a field of
   * its own.
   */
  @Override
  protected void writeFields(final ODocument document, final Asset entity) {
    document.field(P_BUCKET, entity.bucket);
    document.field(P_NAME, entity.name);
    document.field(P_FORMAT, entity.format);
    document.field(P_ATTRIBUTES, entity.attributes.backing());
    document.field(P_BLOB_REF, entity.blobRef == null ? null : entity.blobRef.getBlobId());
    document.field(P_BLOB_UPDATED, entity.blobUpdated == null ? null : entity.blobUpdated.toDate());
    document.field(P_LAST_DOWNLOADED, entity.lastDownloaded == null ? null : entity.lastDownloaded.toDate());
  }

  Asset read(final ODocument document) {
    return readEntity(document);
  }

  /**
   * Saves the changes of an asset read from the database.
   */
  void save(final Asset asset) {
    writeEntity(document(asset), asset);
  }

  @Nullable
  static DateTime toDateTime(@Nullable final Date date) {
    return date == null ? null : new DateTime(date.getTime());
  }

  /**
   * A copy detached from the document, nested maps included.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> copy(@Nullable final Map<String, Object> map) {
    Map<String, Object> copy = new HashMap<>();
    if (map != null) {
      map.forEach((key, value) -> copy.put(key, value instanceof Map ? copy((Map<String, Object>) value) : value));
    }
    return copy;
  }
}
