/*
 * Upgrade step that moves the healthcheck model from 1.0 to 1.1, declared to depend on config
 * model 1.5 as a checkpoint. Its apply method drops two firewall-prefixed Orient classes, a
 * transaction class and a transaction-sequence class, from the config database. Each drop is done
 * through withDatabaseAndClass, which passes the database and the class to dropClass.
 */
package com.telralix.nexus.plugins.healthcheck.upgrade;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.sql.OCommandSQL;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.upgrade.DependsOn;
import org.sonatype.nexus.common.upgrade.Upgrades;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.DatabaseUpgradeSupport;
import org.sonatype.nexus.orient.OClassNameBuilder;

/**
 * Orient {@code healthcheck} model upgrade to 1.1
 */
@Named
@Singleton
@Upgrades(model = HealthCheckModel.NAME, from = "1.0", to = "1.1")
@DependsOn(model = "config", version = "1.5", checkpoint = true)
public class HealthCheckUpgrade_1_1
    extends DatabaseUpgradeSupport
{
  /**
   * Class names come from a "firewall" prefix plus a type, giving the Orient class names to
   * remove.
   */
  private static final String C_TRANSACTION = new OClassNameBuilder()
      .prefix("firewall")
      .type("transaction")
      .build();

  private static final String C_TRANSACTION_SEQUENCE = new OClassNameBuilder()
      .prefix("firewall")
      .type("transaction_sequence")
      .build();

  private final Provider<DatabaseInstance> databaseInstance;

  @Inject
  public HealthCheckUpgrade_1_1(@Named("config") final Provider<DatabaseInstance> databaseInstance) {
    // Null is rejected at construction, before apply can run.
    this.databaseInstance = Preconditions.checkNotNull(databaseInstance);
  }

  public void apply() throws Exception {
    // The transaction class is dropped first, then the sequence class.
    withDatabaseAndClass(databaseInstance, C_TRANSACTION, this::dropClass);
    withDatabaseAndClass(databaseInstance, C_TRANSACTION_SEQUENCE, this::dropClass);
  }

  private void dropClass(final ODatabaseDocumentTx db, final OClass type) {
    // The SQL uses the name read from the OClass handed to this method, not the name that was
    // built.
    db.command(new OCommandSQL("DROP CLASS " + type.getName())).execute();
  }
}
