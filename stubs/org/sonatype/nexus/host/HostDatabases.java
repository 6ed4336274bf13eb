// Stand-in for the host's databases: the OrientDB plocal "config" and "component" databases under the work folder.
package org.sonatype.nexus.host;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.orientechnologies.orient.core.storage.OStorage;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.transaction.OrientTransactional;
import org.sonatype.nexus.repository.storage.AssetEntityAdapter;
import org.sonatype.nexus.repository.storage.ComponentEntityAdapter;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The config database holds the host's own "repository" class (one record per repository, property
 * "repository_name"), the component database the assets and components of every repository.
 */
public class HostDatabases
    extends ComponentSupport
{
  public static final String REPOSITORY_CLASS = "repository";

  public static final String P_REPOSITORY_NAME = "repository_name";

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
   * Adds the repository's record to the config database, unless it is there.
   */
  public void addRepository(final String name) {
    OrientTransactional.inTxRetry(config()).run(db -> {
      List<ODocument> found = db.query(new OSQLSynchQuery<ODocument>(
          "SELECT FROM " + REPOSITORY_CLASS + " WHERE " + P_REPOSITORY_NAME + " = ?"), name);
      if (found.isEmpty()) {
        ODocument document = db.newInstance(REPOSITORY_CLASS);
        document.field(P_REPOSITORY_NAME, name);
        document.save();
      }
    });
  }

  /**
   * Closes the storages of both databases.
   */
  public void stop() {
    List<OStorage> storages = new ArrayList<>(Orient.instance().getStorages());
    for (OStorage storage : storages) {
      Path path = storagePath(storage.getURL());
      if (configPath.equals(path) || componentPath.equals(path)) {
        storage.close(true, false);
      }
    }
  }

  private static Path storagePath(final String url) {
    String path = url.startsWith("plocal:") ? url.substring("plocal:".length()) : url;
    return Paths.get(path).toAbsolutePath().normalize();
  }
}
