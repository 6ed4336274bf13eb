package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.IOUtils;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * {@link ConfigService} implementation.
 */
@Named
@Singleton
public class ConfigServiceImpl
    extends ComponentSupport
    implements ConfigService, ConfigServiceMXBean
{
  private final LicenseService license;

  /**
   * Fixed at construction to healthcheck.properties in the Nexus configuration directory.
   */
  private final File propFile;

  /**
   * Configuration properties.
   */
  private Properties properties;

  /**
   * Last modified timestamp for property file. If -1, timestamp was not read.
   */
  private long propFileTimestamp;

  /**
   * Configuration file scan interval in milliseconds. If negative, scans are disabled.
   */
  private long propFileScanInterval;

  /**
   * Timestamp of last scan of configuration file.
   */
  private long propFileLastScan;

  /**
   * Name of the configuration properties file.
   */
  public static final String FILE_NAME = "healthcheck.properties";

  /**
   * Default config scan interval in milliseconds.
   */
  private static final long DEFAULT_SCAN_INTERVAL = 60 * 1000;

  /**
   * Default scan rate in scanned files per second.
   */
  private static final int DEFAULT_SCAN_RATE = 100;

  /**
   * Default HTTP timeout in seconds.
   */
  private static final int DEFAULT_HTTP_TIMEOUT = -1;

  /**
   * The properties key for the preferred scan rate.
   */
  private static final String SCAN_RATE_PROP = "scan.rate";

  /**
   * The properties key for the preferred HTTP timeout to Insight.
   */
  private static final String HTTP_TIMEOUT_PROP = "http.timeout";

  /**
   * The property key for enabling or disabling a repository.
   */
  private static final String ENABLED_PROP = "{repoId}.enabled";

  /**
   * The property key for the URL to use for connecting to Insight.
   */
  private static final String INSIGHT_URL_PROP = "insight.url";

  /**
   * The property key for using the host's trust store for connections to Insight.
   */
  private static final String USE_TRUST_STORE_PROP = "useTrustStore";

  /**
   * The last scan is set to now, so the first timed sync waits a full interval. loadProperties
   * then replaces the properties, the timestamp and the interval. A failed JMX registration is
   * only logged. A second instance in the same JVM fails here, because the name is already
   * registered.
   */
  @Inject
  ConfigServiceImpl(final NexusConfiguration nexusConfig, final LicenseService license) {
    this.properties = new Properties();
    this.license = license;
    this.propFile = new File(nexusConfig.getConfigurationDirectory(), FILE_NAME);
    this.propFileTimestamp = -1;
    this.propFileScanInterval = DEFAULT_SCAN_INTERVAL;
    this.propFileLastScan = System.currentTimeMillis();
    this.loadProperties();

    // register JMX bean
    try {
      final ObjectName jmxName = ObjectName.getInstance("com.telralix.nexus.plugins.healthcheck", "name", "Configuration");
      final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
      mbeanServer.registerMBean(this, jmxName);
    }
    catch (Exception e) {
      log.warn("Could not register JMX bean for health check configuration", e);
    }
  }

  @Override
  public String getInsightUrl() {
    syncProperties(false);
    String val = properties.getProperty(INSIGHT_URL_PROP, license.getDefaultInsightUrl());
    if (val != null && val.endsWith("/")) {
      val = val.substring(0, val.length() - 1);
    }
    return val;
  }

  @Override
  public boolean getUseTrustStore() {
    syncProperties(false);
    return Boolean.parseBoolean(properties.getProperty(USE_TRUST_STORE_PROP, "false"));
  }

  @Override
  public boolean isEnabled(final String repoId) {
    syncProperties(false);
    // The key is the repository ID plus ".enabled", e.g. "central" becomes "central.enabled". Only
    // the exact string "true" counts; "TRUE" or a missing key means disabled.
    return "true".equals(properties.get(ENABLED_PROP.replace("{repoId}", repoId)));
  }

  @Override
  public boolean isConfigured(final String repoId) {
    syncProperties(false);
    // Any value, even "false", counts as configured; only an absent key does not.
    return null != properties.get(ENABLED_PROP.replace("{repoId}", repoId));
  }

  @Override
  public void setEnabled(final String repoId, final boolean enabled) {
    // Reloads first if the file changed on disk, so hand edits are merged rather than overwritten
    // by a stale copy.
    syncProperties(true);
    properties.put(ENABLED_PROP.replace("{repoId}", repoId), (enabled ? "true" : "false"));
    saveProperties();
  }

  @Override
  public int getScanRate() {
    // Read inline, so every call checks the file timestamp. A non-numeric value falls back to 100.
    // There is no range check, so 0 or a negative value is returned as-is.
    syncProperties(true);
    try {
      return Integer.parseInt(properties.getProperty(SCAN_RATE_PROP, Integer.toString(DEFAULT_SCAN_RATE)));
    }
    catch (NumberFormatException e) {
      log.warn("Invalid scan rate, defaulting to {} files per second", DEFAULT_SCAN_RATE);
      return DEFAULT_SCAN_RATE;
    }
  }

  /**
   * Sets the preferred scan rate. This is the measures in files scanned per second, approximately.
   * This method is for JMX use only.
   */
  @Override
  public void setScanRate(final int scanRate) {
    syncProperties(true);
    properties.setProperty(SCAN_RATE_PROP, Integer.toString(scanRate));
    saveProperties();
  }

  @Override
  public int getHttpTimeout() {
    syncProperties(true);
    try {
      return Integer.parseInt(properties.getProperty(HTTP_TIMEOUT_PROP, Integer.toString(DEFAULT_HTTP_TIMEOUT)));
    }
    catch (NumberFormatException e) {
      log.warn("Invalid HTTP timeout, defaulting to {} seconds", DEFAULT_HTTP_TIMEOUT);
      return DEFAULT_HTTP_TIMEOUT;
    }
  }

  /**
   * Sets the preference HTTP timeout in seconds.  If the value is -1, there is no timeout.
   * This method is for JMX use only.
   */
  @Override
  public void setHttpTimeout(final int httpTimeout) {
    syncProperties(true);
    properties.setProperty(HTTP_TIMEOUT_PROP, Integer.toString(httpTimeout));
    saveProperties();
  }

  // ----------------------------------------------------------------------------------------
  // Block to synchronize this service with the underlying configuration file.
  // ----------------------------------------------------------------------------------------

  /**
   * Loads the health check preferences from the properties file on disk.
   */
  private synchronized void loadProperties() {
    log.debug("Loading health check configuration from {}", propFile);

    final Properties properties = new Properties();
    // A missing file reports lastModified 0, which never equals -1. Until the file exists, every
    // sync that is due reloads an empty set.
    if (propFile.isFile()) {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(propFile);
        // After a read error, whatever was parsed is kept and the timestamp is still recorded, so
        // the file is not retried until it changes.
        properties.load(fis);
      }
      catch (IOException e) {
        log.error("Unable to load health check configuration from {}", propFile, e);
      }
      finally {
        IOUtils.closeQuietly(fis);
      }
      propFileTimestamp = propFile.lastModified();
    }
    else {
      propFileTimestamp = -1;
    }
    // Replaced wholesale: keys removed from the file disappear from memory as well.
    this.properties = properties;

    try {
      // The value is in seconds, e.g. 30 becomes 30000 ms. A missing or non-numeric value falls
      // back to 60000 ms. A negative value disables timed scans. Values above 2147483 overflow the
      // int multiplication.
      propFileScanInterval =
          Integer.parseInt(properties.getProperty("config.scan.interval")) * 1000;
    }
    catch (NumberFormatException e) {
      propFileScanInterval = DEFAULT_SCAN_INTERVAL;
    }
    log.debug("Scan interval for health check configuration: {} ms", propFileScanInterval);
  }

  /**
   * Writes the health check preferences to the properties file on disk.
   */
  private synchronized void saveProperties() {
    log.debug("Saving health check configuration to {}", propFile);

    FileOutputStream fos = null;
    try {
      // Rewrites the whole file from memory. Comments and key order in the file are not kept.
      fos = new FileOutputStream(propFile);
      properties.store(fos, "Configuration for Health Check");
    }
    catch (IOException e) {
      log.error("Unable to save health check configuration to {}", propFile, e);
    }
    finally {
      IOUtils.closeQuietly(fos);
    }
    // Recording the new timestamp stops the next sync from reloading the file this instance just
    // wrote.
    propFileTimestamp = propFile.lastModified();
  }

  /**
   * Synchronizes internal health check preferences with the file on disk.
   *
   * @param inline If true, the synchronization must occur immediately.  If false, it only occurs when scans are
   *               enabled and the scan interval has elapsed since the last scan.
   */
  private synchronized void syncProperties(final boolean inline) {
    // Timed syncs return early when scans are disabled or the interval has not passed, e.g. a call
    // 30 s after the last scan with a 60000 ms interval.
    if (!inline &&
        (propFileScanInterval < 0 ||
        System.currentTimeMillis() - propFileLastScan <= propFileScanInterval)) {
      return;
    }
    propFileLastScan = System.currentTimeMillis();

    // Only a changed modification time triggers a reload. Two writes within the file system's
    // timestamp resolution can look unchanged.
    if (propFile.lastModified() == propFileTimestamp) {
      return;
    }
    loadProperties();
  }
}
