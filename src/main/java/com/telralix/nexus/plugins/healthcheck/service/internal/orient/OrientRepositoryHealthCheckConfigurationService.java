/*
 * Keeps repository health check settings as individual name/value rows in the "config" OrientDB
 * database, accessed through the entity adapter. doStart registers the adapter's schema, and every
 * @Guarded method requires the STARTED state. Getters read through getPropertyValue and supply a
 * default when the row or its value is missing. Setters go through writeProperty, which updates an
 * existing row or adds a new one. load and save are unsupported, and a repository deletion event
 * removes that repository's enabled row.
 */
package com.telralix.nexus.plugins.healthcheck.service.internal.orient;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfiguration;
import com.telralix.nexus.plugins.healthcheck.service.RepositoryHealthCheckConfigurationService;

import java.util.Optional;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.transaction.OrientTransactional;
import org.sonatype.nexus.repository.manager.RepositoryDeletedEvent;

import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;

/**
 * Orient implementation of {@link RepositoryHealthCheckConfigurationService} using an Orient database to store
 * settings for scan and specific repository controls
 */
@Singleton
@Named("orient")
@Priority(Integer.MAX_VALUE)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SCHEMAS)
public class OrientRepositoryHealthCheckConfigurationService
    extends StateGuardLifecycleSupport
    implements RepositoryHealthCheckConfigurationService, EventAware
{
  private final Provider<LicenseService> license;

  private final Provider<DatabaseInstance> databaseInstance;

  private final OrientRepositoryHealthCheckConfigurationEntityAdapter entityAdapter;

  private static final String SCAN_RATE_PROP = "scan.rate";
  private static final String HTTP_TIMEOUT_PROP = "http.timeout";
  private static final String USE_TRUST_STORE = "useTrustStore";
  /**
   * Template for the per-repository flag: for repository "releases" the stored name becomes
   * "releases.enabled".
   */
  private static final String ENABLED_PROP = "{repositoryName}.enabled";
  private static final String INSIGHT_URL_PROP = "insight.url";

  @Inject
  public OrientRepositoryHealthCheckConfigurationService(
      @Named("config") final Provider<DatabaseInstance> databaseInstance,
      final OrientRepositoryHealthCheckConfigurationEntityAdapter entityAdapter,
      final Provider<LicenseService> license)
  {
    this.license = Preconditions.checkNotNull(license);
    this.databaseInstance = Preconditions.checkNotNull(databaseInstance);
    this.entityAdapter = Preconditions.checkNotNull(entityAdapter);
  }

  @Override
  protected void doStart() throws Exception {
    // Registers the schema on a short-lived connection; try-with-resources closes it before any
    // guarded method runs.
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      entityAdapter.register(db);
    }
  }

  @Override
  @Guarded(by = STARTED)
  public void resetDefaults() {
    // Deletes every stored row in one transaction. Afterwards the getters return their defaults:
    // the license URL, scan rate 100, timeout -1 and false for the flags.
    OrientTransactional.inTx(databaseInstance).run(db -> {
      for (OrientConfigProperty propToDelete : entityAdapter.browse(db)) {
        entityAdapter.deleteEntity(db, propToDelete);
      }
    });
  }

  @Override
  @Guarded(by = STARTED)
  public String getInsightUrl() {
    Optional<String> value = this.getPropertyValue(INSIGHT_URL_PROP);

    if (value.isPresent()) {
      String val = value.get();

      // Strips only one trailing slash, so "abc/" becomes "abc" while "abc//" becomes "abc/".
      return val.endsWith("/") ? val.substring(0, val.length() - 1) : val;
    }

    // Also reached when the row exists but its value is null, because getPropertyValue returns
    // empty in that case.
    return license.get().getDefaultInsightUrl();
  }

  @Override
  @Guarded(by = STARTED)
  public void setInsightUrl(String insightUrl) {
    writeProperty(new OrientConfigProperty().setName(INSIGHT_URL_PROP).setValue(insightUrl));
  }

  @Override
  @Guarded(by = STARTED)
  public boolean getUseTrustStore() {
    // Boolean.valueOf gives true only for "true" in any letter case; any other text or a missing
    // row yields false.
    return this.getPropertyValue(USE_TRUST_STORE).map(Boolean::valueOf).orElse(false);
  }

  @Override
  @Guarded(by = STARTED)
  public void setUseTrustStore(Boolean useTrustStore) {
    // A null argument is stored as the text "null", which reads back as false.
    writeProperty(new OrientConfigProperty().setName(USE_TRUST_STORE).setValue(String.valueOf(useTrustStore)));
  }

  @Override
  public RepositoryHealthCheckConfiguration load() {
    // Callers must use the per-property getters and setters, because load and save always throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public void save(RepositoryHealthCheckConfiguration configuration) {
    throw new UnsupportedOperationException();
  }

  @Override
  @Guarded(by = STARTED)
  public boolean isEnabled(String repositoryName) {
    return getPropertyValue(ENABLED_PROP.replace("{repositoryName}", repositoryName))
        .map(Boolean::valueOf)
        .orElse(false);
  }

  @Override
  @Guarded(by = STARTED)
  public boolean isConfigured(String repositoryName) {
    // True only when a row exists with a non-null value, whatever that value is.
    return getPropertyValue(ENABLED_PROP.replace("{repositoryName}", repositoryName)).isPresent();
  }

  @Override
  @Guarded(by = STARTED)
  public void setEnabled(String repositoryName, boolean enabled) {
    writeProperty(new OrientConfigProperty()
        .setName(ENABLED_PROP.replace("{repositoryName}", repositoryName))
        .setValue(enabled ? "true" : "false"));
  }

  @Override
  @Guarded(by = STARTED)
  public int getScanRate() {
    // Falls back to 100 when the row is missing, null or not a valid integer.
    return getIntegerPropertyValue(SCAN_RATE_PROP, 100);
  }

  @Override
  @Guarded(by = STARTED)
  public void setScanRate(int scanRate) {
    writeProperty(new OrientConfigProperty().setName(SCAN_RATE_PROP).setValue(Integer.toString(scanRate)));
  }

  @Override
  @Guarded(by = STARTED)
  public int getHttpTimeout() {
    // -1 is returned when no usable timeout is stored.
    return getIntegerPropertyValue(HTTP_TIMEOUT_PROP, -1);
  }

  @Override
  @Guarded(by = STARTED)
  public void setHttpTimeout(final int httpTimeout) {
    writeProperty(new OrientConfigProperty().setName(HTTP_TIMEOUT_PROP).setValue(Integer.toString(httpTimeout)));
  }

  private Optional<String> getPropertyValue(final String property) {
    // A read in its own transaction. A missing document and a null value field both map to
    // Optional.empty().
    ODocument propertyDocument = OrientTransactional.inTx(databaseInstance)
        .call(db -> entityAdapter.selectProperty(db, property));

    return propertyDocument != null ?
        Optional.ofNullable(propertyDocument.field(
            OrientRepositoryHealthCheckConfigurationEntityAdapter.P_PROPERTY_VALUE, OType.STRING)) :
        Optional.empty();
  }

  /**
   * Respond to repository delete events to clear healthcheck Enabled prop.
   */
  @Subscribe
  public void on(final RepositoryDeletedEvent event) {
    // Cleanup runs only when EventHelper reports that the event is not being replicated.
    if (!EventHelper.isReplicating()) {
      String name = event.getRepository().getName();

      log.info("Removing healthcheck enabled property for {}", name);

      String enabledPropName = ENABLED_PROP.replace("{repositoryName}", name);
      // The delete result is ignored, so deleting a repository that never had the flag has no
      // effect.
      OrientTransactional.inTx(databaseInstance).call(db -> entityAdapter.delete(db, enabledPropName));
    }
  }

  @VisibleForTesting
  int getIntegerPropertyValue(String propertyName, int defaultValue) {
    Optional<String> val = this.getPropertyValue(propertyName);

    try {
      // For example, a stored "abc" under "scan.rate" throws NumberFormatException here, which is
      // logged, and 100 is returned.
      return val.map(Integer::valueOf).orElse(defaultValue);
    }
    catch (NumberFormatException e) {
      log.warn("Invalid numeric value {} for {} property, defaulting to {}",
          val.get(), propertyName, defaultValue);

      return defaultValue;
    }
  }

  private void writeProperty(final OrientConfigProperty property) {
    // Select-then-update-or-add keeps one row per name. The retrying transaction reruns the whole
    // lambda, and the returned true only satisfies call().
    OrientTransactional.inTxRetry(databaseInstance).call(db -> {
      ODocument propertyDocument = entityAdapter.selectProperty(db, property.getName());
      if (propertyDocument != null) {
        entityAdapter.writeEntity(propertyDocument, property);
      }
      else {
        entityAdapter.addEntity(db, property);
      }
      return true;
    });
  }
}
