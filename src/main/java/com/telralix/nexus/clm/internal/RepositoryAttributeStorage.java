package com.telralix.nexus.clm.internal;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Keeps the firewall state of each repository in the "firewall" attributes of its configuration:
 * audit enabled, audit timestamp, quarantine enabled time and quarantine last update timestamp.
 * Values are stored as text, and each change is stored with the repository's configuration; a
 * repository that does not exist has no firewall state.
 */
@Named
@Singleton
public class RepositoryAttributeStorage
    extends ComponentSupport
{
  static final String AUDIT_ENABLED_KEY = "auditEnabled";

  static final String AUDIT_TIMESTAMP_KEY = "auditTimestamp";

  static final String QUARANTINE_ENABLED_TIME_KEY = "quarantineEnabledTime";

  static final String QUARANTINE_LAST_UPDATE_TIMESTAMP_KEY = "quarantineLastUpdateTimestamp";

  private final RepositoryManager repositoryManager;

  @Inject
  public RepositoryAttributeStorage(final RepositoryManager repositoryManager) {
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  public boolean isAuditEnabled(final String repositoryName) {
    return Boolean.parseBoolean(get(repositoryName, AUDIT_ENABLED_KEY));
  }

  public void setAuditEnabled(final String repositoryName, final boolean auditEnabled) {
    set(repositoryName, AUDIT_ENABLED_KEY, auditEnabled ? Boolean.TRUE.toString() : null);
  }

  /**
   * The time the audit of the repository's existing assets was started, or null when no such audit
   * is pending.
   */
  @Nullable
  public Long getAuditTimestamp(final String repositoryName) {
    return AttributeUtils.tryParse(get(repositoryName, AUDIT_TIMESTAMP_KEY), Long::valueOf);
  }

  public void setAuditTimestamp(final String repositoryName, final long auditTimestamp) {
    set(repositoryName, AUDIT_TIMESTAMP_KEY, Long.toString(auditTimestamp));
  }

  public void clearAuditTimestamp(final String repositoryName) {
    set(repositoryName, AUDIT_TIMESTAMP_KEY, null);
  }

  /**
   * The time quarantine was enabled for the repository, or null when quarantine is off.
   */
  @Nullable
  public Long getQuarantineEnabledTime(final String repositoryName) {
    return AttributeUtils.tryParse(get(repositoryName, QUARANTINE_ENABLED_TIME_KEY), Long::valueOf);
  }

  /**
   * Turns quarantine on from the given time; the unquarantined components are then requested from
   * that time on.
   */
  public void setQuarantineEnabledTime(final String repositoryName, final long quarantineEnabledTime) {
    set(repositoryName, QUARANTINE_ENABLED_TIME_KEY, Long.toString(quarantineEnabledTime));
    set(repositoryName, QUARANTINE_LAST_UPDATE_TIMESTAMP_KEY, Long.toString(quarantineEnabledTime));
  }

  /**
   * The time of the last request for unquarantined components, or null when quarantine is off.
   */
  @Nullable
  public Long getQuarantineLastUpdateTimestamp(final String repositoryName) {
    return AttributeUtils.tryParse(get(repositoryName, QUARANTINE_LAST_UPDATE_TIMESTAMP_KEY), Long::valueOf);
  }

  public void setQuarantineLastUpdateTimestamp(final String repositoryName, final long timestamp) {
    set(repositoryName, QUARANTINE_LAST_UPDATE_TIMESTAMP_KEY, Long.toString(timestamp));
  }

  /**
   * Removes all firewall state of the repository.
   */
  public void clear(final String repositoryName) {
    set(repositoryName, AUDIT_ENABLED_KEY, null);
    set(repositoryName, AUDIT_TIMESTAMP_KEY, null);
    set(repositoryName, QUARANTINE_ENABLED_TIME_KEY, null);
    set(repositoryName, QUARANTINE_LAST_UPDATE_TIMESTAMP_KEY, null);
  }

  @Nullable
  private synchronized String get(final String repositoryName, final String key) {
    NestedAttributesMap attributes = getFirewallAttributes(repositoryName);
    return attributes != null ? attributes.get(key, String.class) : null;
  }

  private synchronized void set(final String repositoryName, final String key, @Nullable final String value) {
    Repository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      log.warn("Repository {} not found, firewall attribute {} not stored", repositoryName, key);
      return;
    }
    NestedAttributesMap attributes = repository.getConfiguration().attributes("firewall");
    if (value == null) {
      attributes.remove(key);
    }
    else {
      attributes.set(key, value);
    }
    repositoryManager.update(repository.getConfiguration());
  }

  @Nullable
  private NestedAttributesMap getFirewallAttributes(final String repositoryName) {
    Repository repository = repositoryManager.get(repositoryName);
    return repository != null ? repository.getConfiguration().attributes("firewall") : null;
  }
}
