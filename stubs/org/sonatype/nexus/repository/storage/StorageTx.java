// Stand-in for the host's storage transaction: reads and writes a repository's assets and components in the
// component database.
package org.sonatype.nexus.repository.storage;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.transaction.Transaction;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_BLOB_CREATED;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_BLOB_REF;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_BUCKET;

public class StorageTx
    implements Transaction
{
  private final ODatabaseDocumentTx db;

  private final AssetEntityAdapter assetEntityAdapter = new AssetEntityAdapter();

  private final ComponentEntityAdapter componentEntityAdapter = new ComponentEntityAdapter();

  public StorageTx(final ODatabaseDocumentTx db) {
    this.db = checkNotNull(db);
  }

  /**
   * The connection, made the current one of this thread.
   */
  private ODatabaseDocumentTx db() {
    db.activateOnCurrentThread();
    return db;
  }

  @Override
  public void begin() {
    db().begin();
  }

  @Override
  public void commit() {
    db().commit();
  }

  @Override
  public void rollback() {
    db().rollback();
  }

  @Override
  public boolean isActive() {
    return db().getTransaction().isActive();
  }

  @Override
  public void close() {
    db().close();
  }

  /**
   * Builds the bucket from the repository name alone without touching the database, unlike the
   * host, which loads the stored bucket record.
   */
  public Bucket findBucket(final Repository repository) {
    return new Bucket(repository.getName());
  }

  @Nullable
  public Asset findAsset(final EntityId id) {
    ODocument document = db().load(new ORecordId(id.getValue()));
    if (document == null || document.getSchemaClass() == null
        || !AssetEntityAdapter.DB_CLASS.equals(document.getSchemaClass().getName())) {
      return null;
    }
    return assetEntityAdapter.read(document);
  }

  @Nullable
  public Asset findAsset(final EntityId id, final Bucket bucket) {
    Asset asset = findAsset(id);
    return asset != null && bucket.getRepositoryName().equals(asset.bucket) ? asset : null;
  }

  @Nullable
  public Asset findAssetWithProperty(final String propName, final Object propValue, final Bucket bucket) {
    Map<String, Object> params = new HashMap<>();
    params.put("bucket", bucket.getRepositoryName());
    params.put("propValue", propValue);
    List<ODocument> documents = db().query(new OSQLSynchQuery<ODocument>(
        "SELECT FROM " + AssetEntityAdapter.DB_CLASS + " WHERE " + P_BUCKET + " = :bucket AND " + propName
            + " = :propValue LIMIT 1"), params);
    return documents.isEmpty() ? null : assetEntityAdapter.read(documents.get(0));
  }

  /**
   * Runs "SELECT FROM asset WHERE (bucket of the repositories) AND (whereClause) querySuffix" with the named
   * parameters.
   */
  public Iterable<Asset> findAssets(@Nullable final String whereClause,
                                    @Nullable final Map<String, Object> params,
                                    @Nullable final Iterable<Repository> repositories,
                                    @Nullable final String querySuffix)
  {
    List<Asset> assets = new ArrayList<>();
    for (ODocument document : query("SELECT FROM " + AssetEntityAdapter.DB_CLASS, whereClause, params, repositories,
        querySuffix)) {
      assets.add(assetEntityAdapter.read(document));
    }
    return assets;
  }

  public void saveAsset(final Asset asset) {
    db();
    assetEntityAdapter.save(asset);
  }

  /**
   * The blob of the reference; its metrics are kept on the asset record that holds the reference.
   */
  public Blob requireBlob(final BlobRef blobRef) {
    // This stub takes the creation time from the first asset record that holds the reference
    // instead of reading the blob store as the host does, and fails through checkState with an
    // IllegalStateException when no such record or no time is found.
    List<ODocument> documents = db().query(new OSQLSynchQuery<ODocument>(
        "SELECT FROM " + AssetEntityAdapter.DB_CLASS + " WHERE " + P_BLOB_REF + " = ? LIMIT 1"), blobRef.getBlobId());
    checkState(!documents.isEmpty(), "Blob %s not found", blobRef);
    DateTime created = AssetEntityAdapter.toDateTime(documents.get(0).field(P_BLOB_CREATED, OType.DATETIME));
    checkState(created != null, "Blob %s has no creation time", blobRef);
    return new Blob(created);
  }

  public long countComponents(@Nullable final String whereClause,
                              @Nullable final Map<String, Object> params,
                              @Nullable final Iterable<Repository> repositories,
                              @Nullable final String querySuffix)
  {
    List<ODocument> result = query("SELECT COUNT(*) AS count FROM " + ComponentEntityAdapter.DB_CLASS, whereClause,
        params, repositories, querySuffix);
    return result.isEmpty() ? 0 : result.get(0).<Number>field("count").longValue();
  }

  public Iterable<Component> browseComponents(final Bucket bucket) {
    List<ODocument> documents = db().query(new OSQLSynchQuery<ODocument>(
        "SELECT FROM " + ComponentEntityAdapter.DB_CLASS + " WHERE " + P_BUCKET + " = ?"), bucket.getRepositoryName());
    List<Component> components = new ArrayList<>();
    for (ODocument document : documents) {
      components.add(componentEntityAdapter.read(document));
    }
    return components;
  }

  private List<ODocument> query(final String select,
                                @Nullable final String whereClause,
                                @Nullable final Map<String, Object> params,
                                @Nullable final Iterable<Repository> repositories,
                                @Nullable final String querySuffix)
  {
    Map<String, Object> allParams = new HashMap<>();
    if (params != null) {
      allParams.putAll(params);
    }
    List<String> conditions = new ArrayList<>();
    if (repositories != null) {
      List<String> buckets = new ArrayList<>();
      for (Repository repository : repositories) {
        String param = "bucket" + buckets.size();
        buckets.add(P_BUCKET + " = :" + param);
        allParams.put(param, repository.getName());
      }
      conditions.add("(" + (buckets.isEmpty() ? "1 = 0" : String.join(" OR ", buckets)) + ")");
    }
    if (whereClause != null) {
      conditions.add("(" + whereClause + ")");
    }
    StringBuilder sql = new StringBuilder(select);
    if (!conditions.isEmpty()) {
      sql.append(" WHERE ").append(String.join(" AND ", conditions));
    }
    if (querySuffix != null) {
      sql.append(' ').append(querySuffix);
    }
    return db().query(new OSQLSynchQuery<ODocument>(sql.toString()), allParams);
  }
}
