/*
 * Upgrades the config database from model version 1.4 to 1.5 by creating two OrientDB document
 * classes for a request backlog, then importing any legacy JSON backlog files into them. apply
 * opens one connection and runs the schema step before the migration step, because the migration
 * creates documents of the new classes. Each JSON file holds one repository's backlog. Its entries
 * become numbered transaction documents, and a sequence document per repository records the count.
 * A file that fails to load or save is logged and skipped without stopping the others.
 */
package com.telralix.nexus.plugins.healthcheck.upgrade;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.common.upgrade.Upgrades;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.DatabaseUpgradeSupport;
import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.OIndexNameBuilder;

/**
 * Creates Firewall request backlog database, and migrates any existing legacy (JSON) backlog into that.
 */
@Named
@Singleton
@Upgrades(model = "config", from = "1.4", to = "1.5")
public class ConfigDatabaseUpgrade_1_5
    extends DatabaseUpgradeSupport
{
  // request backlog

  private static final String C_TRANSACTION =
      new OClassNameBuilder().prefix("firewall").type("transaction").build();

  /**
   * The transaction fields follow. Repository name, sequence number and request type are made
   * mandatory and not-null in the schema; component path is optional.
   */
  private static final String P_REPOSITORY_NAME = "repository_name";

  private static final String P_SEQUENCE_NUMBER = "sequence_number";

  private static final String P_REQUEST_TYPE = "request_type";

  private static final String P_COMPONENT_PATH = "component_path";

  /**
   * This is a composite unique index, so within one repository each sequence number can occur only
   * once.
   */
  private static final String I_REPOSITORY_NAME_SEQUENCE_NUMBER = new OIndexNameBuilder()
      .type(C_TRANSACTION)
      .property(P_REPOSITORY_NAME)
      .property(P_SEQUENCE_NUMBER)
      .build();

  /**
   * The sequence class holds one counter per repository, keyed by the name field.
   */
  private static final String C_TRANSACTION_SEQUENCE =
      new OClassNameBuilder().prefix("firewall").type("transaction_sequence").build();

  private static final String P_NAME = "name";

  private static final String P_VALUE = "value";

  /**
   * This is a unique index on name, so each repository has at most one sequence document.
   */
  private static final String I_NAME = new OIndexNameBuilder()
      .type(C_TRANSACTION_SEQUENCE)
      .property(P_NAME)
      .build();

  private final Provider<DatabaseInstance> databaseInstance;

  private final ApplicationDirectories applicationDirectories;

  @Inject
  public ConfigDatabaseUpgrade_1_5(@Named("config") final Provider<DatabaseInstance> databaseInstance,
                                   final ApplicationDirectories applicationDirectories)
  {
    // Null dependencies fail at injection time, so they are not discovered later during apply.
    this.databaseInstance = Preconditions.checkNotNull(databaseInstance);
    this.applicationDirectories = Preconditions.checkNotNull(applicationDirectories);
  }

  @Override
  public void apply() throws Exception {
    // Try-with-resources closes the connection even when either step throws.
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      upgradeSchema(db);
      migrateBacklogs(db);
    }
  }

  /**
   * Adds schema types C_TRANSACTION and C_TRANSACTION_SEQUENCE, if missing.
   */
  private void upgradeSchema(ODatabaseDocumentTx db) {
    log.debug("Updgrading schema for Firewall request backlog");

    OSchema schema = db.getMetadata().getSchema();
    // Each class is created only when absent, so rerunning the upgrade leaves existing classes and
    // their data untouched.
    OClass type = schema.getClass(C_TRANSACTION);
    if (type == null) {
      type = schema.createClass(C_TRANSACTION);
      type.createProperty(P_REPOSITORY_NAME, OType.STRING).setMandatory(true).setNotNull(true);
      type.createProperty(P_SEQUENCE_NUMBER, OType.LONG).setMandatory(true).setNotNull(true);
      type.createProperty(P_REQUEST_TYPE, OType.STRING).setMandatory(true).setNotNull(true);
      type.createProperty(P_COMPONENT_PATH, OType.STRING);
      type.createIndex(I_REPOSITORY_NAME_SEQUENCE_NUMBER, OClass.INDEX_TYPE.UNIQUE, P_REPOSITORY_NAME, P_SEQUENCE_NUMBER);
      log.debug("Created schema type {}: properties={}, indexes={}", type, type.properties(), type.getIndexes());
    }

    type = schema.getClass(C_TRANSACTION_SEQUENCE);
    if (type == null) {
      type = schema.createClass(C_TRANSACTION_SEQUENCE);
      type.createProperty(P_NAME, OType.STRING).setMandatory(true).setNotNull(true);
      type.createProperty(P_VALUE, OType.LONG).setMandatory(true).setNotNull(true);
      type.createIndex(I_NAME, OClass.INDEX_TYPE.UNIQUE, P_NAME);
      log.debug("Created schema type {}: properties={}, indexes={}", type, type.properties(), type.getIndexes());
    }
  }

  /**
   * Migrates any JSON-based pending backlogs into the new database.
   */
  private void migrateBacklogs(final ODatabaseDocumentTx db) {
    // File.listFiles returns null when the path is not a directory or cannot be read; the else
    // branch reports which case applies.
    File directory = applicationDirectories.getWorkDirectory("iq", false);
    File[] transactionLogs = directory.listFiles((dir, name) -> name.startsWith("firewall-tx-") && name.endsWith(".json"));
    if (transactionLogs != null && transactionLogs.length > 0) {
      // one backlog file per repository
      for (File transactionLog : transactionLogs) {
        log.info("Migrating Firewall request backlog {}", transactionLog);
        try {
          String repositoryName = transactionLog.getName();
          // strip off "firewall-tx-" prefix and ".json" suffix

          repositoryName = repositoryName.substring(12, repositoryName.length() - 5);
          List<BacklogEntry> transactions = loadBacklog(transactionLog);

          ODocument sequence = db.newInstance(C_TRANSACTION_SEQUENCE);
          sequence.field(P_NAME, repositoryName);
          // Entries are numbered from 1, so the stored value is one past the last number. A
          // backlog of 3 entries gets numbers 1 to 3 and a sequence value of 4, while an empty
          // backlog stores 1 and creates no entries.
          sequence.field(P_VALUE, transactions.size() + 1);
          sequence.save();

          for (int i = 0; i < transactions.size(); i++) {
            BacklogEntry tx = transactions.get(i);
            ODocument document = db.newInstance(C_TRANSACTION);
            document.field(P_REPOSITORY_NAME, repositoryName);
            // Numbers follow the order of the entries in the JSON array, so the legacy ordering is
            // kept.
            document.field(P_SEQUENCE_NUMBER, i + 1);
            document.field(P_REQUEST_TYPE, tx.type);
            document.field(P_COMPONENT_PATH, tx.path);
            document.save();
          }
        }
        catch (Exception e) {
          // Catching per file means a malformed file, or a save rejected by a unique or not-null
          // constraint, skips only this repository. Documents already saved for it remain.
          log.warn("Could not migrate Firewall request backlog {}, skipping", transactionLog, e);
        }
      }
    }
    else {
      log.debug("Nothing to migrate, {} is {}", directory, transactionLogs == null ? "not a directory" : "empty");
    }
  }

  /**
   * Jackson binds these public fields by name, so the file must be an object with a
   * "transactionLog" array of objects carrying "type" and "path".
   */
  private static class Backlog
  {
    public List<BacklogEntry> transactionLog;
  }

  private static class BacklogEntry
  {
    public String type;

    public String path;
  }

  private List<BacklogEntry> loadBacklog(final File file) throws Exception {
    // parse as JSON to migrate existing backlog data to seq DB
    ObjectMapper mapper = new ObjectMapper();
    // With a default ObjectMapper, an unknown property or bad JSON makes readValue throw, and
    // migrateBacklogs catches that and skips the file.
    Backlog backlog = mapper.readValue(file, Backlog.class);

    return backlog.transactionLog;
  }
}
