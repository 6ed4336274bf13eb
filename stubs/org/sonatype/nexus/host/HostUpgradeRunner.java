// Stand-in for the host's upgrade manager: applies each upgrade step once, in the order its annotations give.
package org.sonatype.nexus.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Provider;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.upgrade.DependsOn;
import org.sonatype.nexus.common.upgrade.Upgrades;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.DatabaseUpgradeSupport;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Every applied step is recorded in the config database's {@code host_upgrade} class (step class name, model,
 * versions, checksum). An Orient step runs when it has no record, after the step named by its {@code @DependsOn}; a
 * repeatable migration runs (after the Orient steps) when it has no record or its checksum changed, with no SQL
 * connection.
 */
public class HostUpgradeRunner
    extends ComponentSupport
{
  private static final String C_UPGRADE = "host_upgrade";

  private final Provider<DatabaseInstance> configDatabase;

  public HostUpgradeRunner(final Provider<DatabaseInstance> configDatabase) {
    this.configDatabase = checkNotNull(configDatabase);
  }

  /**
   * Applies the steps not applied before; returns how many were applied.
   */
  public int apply(final List<? extends DatabaseUpgradeSupport> upgrades,
                   final List<? extends RepeatableDatabaseMigrationStep> migrations)
      throws Exception
  {
    int applied = 0;
    for (DatabaseUpgradeSupport step : order(upgrades)) {
      Upgrades upgrade = step.getClass().getAnnotation(Upgrades.class);
      if (find(step.getClass().getName()) == null) {
        step.apply();
        record(step.getClass().getName(), upgrade.model(), upgrade.from(), upgrade.to(), null);
        log.info("applied upgrade step {} ({} {} -> {})", step.getClass().getSimpleName(), upgrade.model(),
            upgrade.from(), upgrade.to());
        applied++;
      }
    }
    for (RepeatableDatabaseMigrationStep step : migrations) {
      ODocument done = find(step.getClass().getName());
      Integer checksum = step.getChecksum();
      if (done == null || !Objects.equals(done.field("checksum"), checksum)) {
        // Each repeatable migration is handed a null connection here, unlike the host's data-store
        // migrations, which pass each step an open JDBC connection to migrate through.
        step.migrate(null);
        record(step.getClass().getName(), null, null, null, checksum);
        log.info("applied upgrade step {} (checksum {})", step.getClass().getSimpleName(), checksum);
        applied++;
      }
    }
    if (applied == 0) {
      log.info("no upgrade steps to apply");
    }
    return applied;
  }

  /**
   * Orders the steps so that each comes after the steps it needs (those present in the list).
   */
  private List<DatabaseUpgradeSupport> order(final List<? extends DatabaseUpgradeSupport> upgrades) {
    List<DatabaseUpgradeSupport> pending = new ArrayList<>(upgrades);
    List<DatabaseUpgradeSupport> ordered = new ArrayList<>();
    while (!pending.isEmpty()) {
      DatabaseUpgradeSupport next = null;
      for (DatabaseUpgradeSupport step : pending) {
        if (!needsAny(step, pending)) {
          next = step;
          break;
        }
      }
      checkState(next != null, "Upgrade steps depend on each other in a cycle: %s", pending);
      pending.remove(next);
      ordered.add(next);
    }
    return ordered;
  }

  private static boolean needsAny(final DatabaseUpgradeSupport step, final List<DatabaseUpgradeSupport> others) {
    Upgrades upgrade = step.getClass().getAnnotation(Upgrades.class);
    checkState(upgrade != null, "Upgrade step %s has no @Upgrades", step.getClass().getName());
    DependsOn dependsOn = step.getClass().getAnnotation(DependsOn.class);
    for (DatabaseUpgradeSupport other : others) {
      Upgrades that = other.getClass().getAnnotation(Upgrades.class);
      if (other == step || that == null) {
        continue;
      }
      if (dependsOn != null && that.model().equals(dependsOn.model()) && that.to().equals(dependsOn.version())) {
        return true;
      }
    }
    return false;
  }

  private ODocument find(final String step) {
    try (ODatabaseDocumentTx db = configDatabase.get().connect()) {
      if (!db.getMetadata().getSchema().existsClass(C_UPGRADE)) {
        return null;
      }
      List<ODocument> found = db.query(new OSQLSynchQuery<ODocument>("SELECT FROM " + C_UPGRADE + " WHERE step = ?"),
          step);
      return found.isEmpty() ? null : found.get(0);
    }
  }

  private void record(final String step, final String model, final String from, final String to,
                      final Integer checksum)
  {
    try (ODatabaseDocumentTx db = configDatabase.get().connect()) {
      OSchema schema = db.getMetadata().getSchema();
      if (!schema.existsClass(C_UPGRADE)) {
        schema.createClass(C_UPGRADE);
      }
      List<ODocument> found = db.query(new OSQLSynchQuery<ODocument>("SELECT FROM " + C_UPGRADE + " WHERE step = ?"),
          step);
      ODocument document = found.isEmpty() ? db.newInstance(C_UPGRADE) : found.get(0);
      document.field("step", step);
      document.field("model", model);
      document.field("from", from);
      document.field("to", to);
      document.field("checksum", checksum);
      document.field("applied", System.currentTimeMillis());
      document.save();
    }
  }
}
