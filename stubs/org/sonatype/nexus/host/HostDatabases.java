// Stand-in for the host's databases: the OrientDB plocal "config" and "component" databases under the work folder.
package org.sonatype.nexus.host;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.orientechnologies.orient.core.storage.OStorage;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Provider;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.transaction.OrientTransactional;
import org.sonatype.nexus.repository.storage.AssetEntityAdapter;
import org.sonatype.nexus.repository.storage.ComponentEntityAdapter;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The config database holds the host's own "repository" class (one record per repository, property
 * "repository_name", and the attributes of its configuration) and the firewall audit capabilities of the last start
 * ("host_capability"), the component database the assets and components of every repository.
 */
public class HostDatabases
    extends ComponentSupport
{
  public static final String REPOSITORY_CLASS = "repository";

  public static final String P_REPOSITORY_NAME = "repository_name";

  private static final String P_ATTRIBUTES = "attributes";

  private static final String CAPABILITY_CLASS = "host_capability";

  private final Path configPath;

  private final Path componentPath;

  private final DatabaseInstance config;

  private final DatabaseInstance component;

  public HostDatabases(final Path workDirectory) {
    Path db = checkNotNull(workDirectory).toAbsolutePath().normalize().resolve("db");
    this.configPath = db.resolve("config");
    this.componentPath = db.resolve("component");
    this.config = new DatabaseInstance("plocal:" + configPath);
    this.component = new DatabaseInstance("plocal:" + componentPath);
  }

  public Provider<DatabaseInstance> config() {
    return () -> config;
  }

  public Provider<DatabaseInstance> component() {
    return () -> component;
  }

  /**
   * Creates the databases when missing, with the host's classes.
   */
  public void start() {
    try (ODatabaseDocumentTx db = config.connect()) {
      OSchema schema = db.getMetadata().getSchema();
      if (schema.getClass(REPOSITORY_CLASS) == null) {
        OClass type = schema.createClass(REPOSITORY_CLASS);
        type.createProperty(P_REPOSITORY_NAME, OType.STRING).setMandatory(true).setNotNull(true);
        type.createIndex(REPOSITORY_CLASS + "_" + P_REPOSITORY_NAME + "_idx", OClass.INDEX_TYPE.UNIQUE,
            P_REPOSITORY_NAME);
      }
    }
    try (ODatabaseDocumentTx db = component.connect()) {
      new AssetEntityAdapter().register(db);
      new ComponentEntityAdapter().register(db);
    }
    log.info("Databases ready: {}, {}", configPath, componentPath);
  }

  /**
   * Adds the repository's record to the config database, unless it is there; returns its stored attributes.
   */
  public Map<String, Object> addRepository(final String name) {
    return OrientTransactional.inTxRetry(config()).call(db -> {
      ODocument document = findRepository(db, name);
      if (document == null) {
        document = db.newInstance(REPOSITORY_CLASS);
        document.field(P_REPOSITORY_NAME, name);
        document.save();
      }
      return HostContentAsset.copy(document.field(P_ATTRIBUTES, OType.EMBEDDEDMAP));
    });
  }

  /**
   * Stores the repository configuration's attributes in its record.
   */
  public void saveRepositoryAttributes(final String name, final Map<String, Object> attributes) {
    Map<String, Object> copy = HostContentAsset.copy(attributes);
    OrientTransactional.inTxRetry(config()).run(db -> {
      ODocument document = checkNotNull(findRepository(db, name), "Repository %s not recorded", name);
      document.field(P_ATTRIBUTES, copy, OType.EMBEDDEDMAP);
      document.save();
    });
  }

  /**
   * The properties of the capabilities of the type that the last start stored (see {@link #saveCapabilities}).
   */
  public List<Map<String, String>> capabilities(final String type) {
    return OrientTransactional.inTx(config()).call(db -> {
      List<Map<String, String>> result = new ArrayList<>();
      if (db.getMetadata().getSchema().existsClass(CAPABILITY_CLASS)) {
        List<ODocument> documents = db.query(new OSQLSynchQuery<ODocument>(
            "SELECT FROM " + CAPABILITY_CLASS + " WHERE type = ?"), type);
        for (ODocument document : documents) {
          result.add(new HashMap<>(document.<Map<String, String>>field("properties", OType.EMBEDDEDMAP)));
        }
      }
      return result;
    });
  }

  /**
   * Replaces the stored capabilities of the type.
   */
  public void saveCapabilities(final String type, final List<Map<String, String>> capabilities) {
    try (ODatabaseDocumentTx db = config.connect()) {
      if (!db.getMetadata().getSchema().existsClass(CAPABILITY_CLASS)) {
        db.getMetadata().getSchema().createClass(CAPABILITY_CLASS);
      }
    }
    OrientTransactional.inTxRetry(config()).run(db -> {
      db.command(new OCommandSQL("DELETE FROM " + CAPABILITY_CLASS + " WHERE type = ?")).execute(type);
      for (Map<String, String> properties : capabilities) {
        ODocument document = db.newInstance(CAPABILITY_CLASS);
        document.field("type", type);
        document.field("properties", new HashMap<>(properties), OType.EMBEDDEDMAP);
        document.save();
      }
    });
  }

  @Nullable
  private static ODocument findRepository(final ODatabaseDocumentTx db, final String name) {
    List<ODocument> found = db.query(new OSQLSynchQuery<ODocument>(
        "SELECT FROM " + REPOSITORY_CLASS + " WHERE " + P_REPOSITORY_NAME + " = ?"), name);
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * Closes the storages of both databases and unregisters them.
   */
  public void stop() {
    List<OStorage> storages = new ArrayList<>(Orient.instance().getStorages());
    for (OStorage storage : storages) {
      Path path = storagePath(storage.getURL());
      if (configPath.equals(path) || componentPath.equals(path)) {
        storage.close(true, false);
        // storages are registered by name ("config", "component"): free the names for the next host in this JVM
        Orient.instance().unregisterStorage(storage);
      }
    }
  }

  private static Path storagePath(final String url) {
    String path = url.startsWith("plocal:") ? url.substring("plocal:".length()) : url;
    return Paths.get(path).toAbsolutePath().normalize();
  }
}
