// Stand-in for the host's storage of one repository: asset records in the component database, content in the
// blob store folder, a proxy's remote read from a local folder.
package org.sonatype.nexus.host;

import com.google.common.hash.Hashing;
import com.google.common.io.MoreFiles;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.orient.transaction.OrientTransactional;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.maven.MavenPath;
import org.sonatype.nexus.repository.maven.MavenPathParser;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetCreatedEvent;
import org.sonatype.nexus.repository.storage.AssetDeletedEvent;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_ATTRIBUTES;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_BLOB_CREATED;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_BLOB_REF;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_BLOB_UPDATED;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_BUCKET;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_FORMAT;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_LAST_DOWNLOADED;
import static org.sonatype.nexus.repository.storage.AssetEntityAdapter.P_NAME;

/**
 * One record of the class "asset" per asset (bucket = repository name, name = path without the leading slash,
 * attributes with "checksum.sha1" and "content_type", blob reference and times, a link to its component), read
 * and written both through {@link StorageTx} and as {@link HostContentAsset}. The content of an asset is the file
 * of its blob reference in the blob folder. Creating an asset posts {@link AssetCreatedEvent}, deleting one
 * {@link AssetDeletedEvent}.
 */
public class HostStorage
    extends ComponentSupport
{
  static final String ASSET = org.sonatype.nexus.repository.storage.AssetEntityAdapter.DB_CLASS;

  static final String COMPONENT = org.sonatype.nexus.repository.storage.ComponentEntityAdapter.DB_CLASS;

  static final String P_COMPONENT = "component";

  static final String P_GROUP = "group";

  static final String P_VERSION = "version";

  static final String CONTENT_TYPE = "content_type";

  private static final Pattern NPM_TARBALL = Pattern.compile("^(?:@([^/]+)/)?([^/@]+)/-/\\2-(.+)\\.tgz$");

  private static final Pattern DOCKER_MANIFEST = Pattern.compile("^v2/(.+)/manifests/([^/]+)$");

  private final HostRepository repository;

  @Nullable
  private final Path remote;

  private final HostDatabases databases;

  private final Path blobDirectory;

  private final EventManager eventManager;

  HostStorage(final HostRepository repository,
              @Nullable final Path remote,
              final HostDatabases databases,
              final Path blobDirectory,
              final EventManager eventManager)
  {
    this.repository = checkNotNull(repository);
    this.remote = remote == null ? null : remote.toAbsolutePath().normalize();
    this.databases = checkNotNull(databases);
    this.blobDirectory = checkNotNull(blobDirectory);
    this.eventManager = checkNotNull(eventManager);
  }

  /**
   * The content API's asset builder of the path.
   */
  public FluentAssetBuilder path(final String path) {
    return () -> Optional.<FluentAsset>ofNullable(find(path));
  }

  /**
   * The stored asset at the path, or null.
   */
  @Nullable
  public HostContentAsset find(final String path) {
    String name = name(path);
    return OrientTransactional.inTx(databases.component()).call(db -> {
      ODocument document = findDocument(db, name);
      return document == null ? null : new HostContentAsset(this, document);
    });
  }

  /**
   * The asset at the path: the stored one, or for a proxy the remote folder's file, stored on this first request;
   * null when there is neither. Its last downloaded time is set.
   */
  @Nullable
  public HostContentAsset fetch(final String path) throws IOException {
    String name = name(path);
    HostContentAsset asset = find(name);
    if (asset == null && remote != null) {
      Path file = remote.resolve(name).normalize();
      if (file.startsWith(remote) && Files.isRegularFile(file)) {
        asset = store(name, file, true);
      }
    }
    if (asset != null) {
      Date now = new Date();
      ORID id = asset.rid();
      OrientTransactional.inTxRetry(databases.component()).run(db -> {
        ODocument document = db.load(id);
        if (document != null) {
          document.field(P_LAST_DOWNLOADED, now);
          document.save();
        }
      });
    }
    return asset;
  }

  /**
   * Stores every file of the folder as an asset at its relative path; files stored with the same content are
   * left as they are.
   */
  public void importFolder(final Path folder) throws IOException {
    Path root = folder.toAbsolutePath().normalize();
    List<Path> files;
    try (Stream<Path> walk = Files.walk(root)) {
      files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
    for (Path file : files) {
      store(root.relativize(file).toString().replace('\\', '/'), file, false);
    }
    log.info("Imported {} files of {} into repository {}", files.size(), root, repository.getName());
  }

  /**
   * Deletes the asset at the path and its content; false when there is none.
   */
  public synchronized boolean delete(final String path) throws IOException {
    HostContentAsset asset = find(path);
    if (asset == null) {
      return false;
    }
    Asset deleted = storageAsset(asset);
    OrientTransactional.inTxRetry(databases.component()).run(db -> db.delete(asset.rid()));
    if (asset.blobId() != null) {
      Files.deleteIfExists(blobDirectory.resolve(asset.blobId()));
    }
    eventManager.post(new AssetDeletedEvent(repository.getName(), deleted));
    return true;
  }

  /**
   * The same asset through the storage API.
   */
  public Asset storageAsset(final HostContentAsset asset) {
    String id = asset.rid().toString();
    EntityId entityId = () -> id;
    try (StorageTx tx = repository.facet(StorageFacet.class).txSupplier().get()) {
      Asset stored = tx.findAsset(entityId);
      checkNotNull(stored, "Asset %s not found", asset.path());
      return stored;
    }
  }

  /**
   * The file that holds the asset's content.
   */
  public Path blobFile(final HostContentAsset asset) {
    return blobDirectory.resolve(checkNotNull(asset.blobId(), "Asset %s has no content", asset.path()));
  }

  /**
   * Stores the file as the asset (its content replaced when it exists with other content); a remote file is
   * stored only when the asset does not exist.
   */
  private synchronized HostContentAsset store(final String name, final Path file, final boolean fromRemote)
      throws IOException
  {
    HostContentAsset existing = find(name);
    if (existing != null && fromRemote) {
      return existing;
    }
    String sha1 = MoreFiles.asByteSource(file).hash(Hashing.sha1()).toString();
    if (existing != null && sha1.equals(existing.attributes().child("checksum").get(HashAlgorithm.SHA1.name()))) {
      return existing;
    }

    Files.createDirectories(blobDirectory);
    String blobId = UUID.randomUUID().toString();
    Files.copy(file, blobDirectory.resolve(blobId), StandardCopyOption.REPLACE_EXISTING);
    String contentType = contentType(name);
    Date now = new Date();
    String[] coordinates = coordinates(name);

    OrientTransactional.inTxRetry(databases.component()).run(db -> {
      ODocument document = findDocument(db, name);
      Map<String, Object> attributes = new HashMap<>();
      if (document == null) {
        document = db.newInstance(ASSET);
        document.field(P_BUCKET, repository.getName());
        document.field(P_NAME, name);
        document.field(P_FORMAT, repository.getFormat().getValue());
      }
      else {
        attributes = HostContentAsset.copy(document.field(P_ATTRIBUTES, OType.EMBEDDEDMAP));
      }
      Map<String, Object> checksum = new HashMap<>();
      checksum.put(HashAlgorithm.SHA1.name(), sha1);
      attributes.put("checksum", checksum);
      attributes.put(CONTENT_TYPE, contentType);
      document.field(P_ATTRIBUTES, attributes);
      document.field(P_BLOB_REF, blobId);
      document.field(P_BLOB_CREATED, now);
      document.field(P_BLOB_UPDATED, now);
      if (coordinates != null) {
        document.field(P_COMPONENT, findOrCreateComponent(db, coordinates[0], coordinates[1], coordinates[2]));
      }
      document.save();
    });
    if (existing != null && existing.blobId() != null) {
      Files.deleteIfExists(blobDirectory.resolve(existing.blobId()));
    }

    HostContentAsset asset = checkNotNull(find(name));
    log.debug("Stored {}:{} sha1={}", repository.getName(), name, sha1);
    if (existing == null) {
      eventManager.post(new AssetCreatedEvent(repository.getName(), storageAsset(asset)));
    }
    return asset;
  }

  @Nullable
  private ODocument findDocument(final ODatabaseDocumentTx db, final String name) {
    List<ODocument> documents = db.query(new OSQLSynchQuery<ODocument>(
        "SELECT FROM " + ASSET + " WHERE " + P_BUCKET + " = ? AND " + P_NAME + " = ?"), repository.getName(), name);
    return documents.isEmpty() ? null : documents.get(0);
  }

  private OIdentifiable findOrCreateComponent(final ODatabaseDocumentTx db,
                                              @Nullable final String group,
                                              final String name,
                                              final String version)
  {
    List<ODocument> documents = db.query(new OSQLSynchQuery<ODocument>(
        "SELECT FROM " + COMPONENT + " WHERE " + P_BUCKET + " = ? AND " + P_NAME + " = ?"),
        repository.getName(), name);
    for (ODocument document : documents) {
      if (Objects.equals(group, document.field(P_GROUP)) && version.equals(document.field(P_VERSION))) {
        return document;
      }
    }
    ODocument document = db.newInstance(COMPONENT);
    document.field(P_BUCKET, repository.getName());
    document.field(P_FORMAT, repository.getFormat().getValue());
    document.field(P_GROUP, group);
    document.field(P_NAME, name);
    document.field(P_VERSION, version);
    document.save();
    return document;
  }

  /**
   * Group, name and version of the component of the path (maven2 coordinates, npm tarballs
   * "[@scope/]name/-/name-version.tgz", docker manifests "v2/image/manifests/tag"), or null.
   */
  @Nullable
  private String[] coordinates(final String name) {
    switch (repository.getFormat().getValue()) {
      case HostRepository.MAVEN2:
        MavenPath.Coordinates gav = new MavenPathParser().parsePath(name).getCoordinates();
        return gav == null ? null : new String[]{gav.getGroupId(), gav.getArtifactId(), gav.getVersion()};
      case "npm":
        Matcher npm = NPM_TARBALL.matcher(name);
        return npm.matches() ? new String[]{npm.group(1), npm.group(2), npm.group(3)} : null;
      case "docker":
        Matcher docker = DOCKER_MANIFEST.matcher(name);
        return docker.matches() ? new String[]{null, docker.group(1), docker.group(2)} : null;
      default:
        return null;
    }
  }

  private String contentType(final String name) {
    if (DOCKER_MANIFEST.matcher(name).matches()) {
      return "application/vnd.docker.distribution.manifest.v2+json";
    }
    String type = URLConnection.guessContentTypeFromName(name);
    return type != null ? type : "application/octet-stream";
  }

  /**
   * The asset name of a path: without its leading slash.
   */
  static String name(final String path) {
    return path.startsWith("/") ? path.substring(1) : path;
  }

  /**
   * Stores the attribute on the asset's record; nothing happens when it was deleted.
   */
  void setAttribute(final ORID id, final String key, @Nullable final Object value) {
    OrientTransactional.inTxRetry(databases.component()).run(db -> {
      ODocument document = db.load(id);
      if (document == null) {
        return;
      }
      Map<String, Object> attributes = HostContentAsset.copy(document.field(P_ATTRIBUTES, OType.EMBEDDEDMAP));
      if (value == null) {
        attributes.remove(key);
      }
      else {
        attributes.put(key, HostContentAsset.copyValue(value));
      }
      document.field(P_ATTRIBUTES, attributes);
      document.save();
    });
  }

  /**
   * Opens the content of the asset.
   */
  InputStream openContent(final HostContentAsset asset) throws IOException {
    return Files.newInputStream(blobFile(asset));
  }
}
