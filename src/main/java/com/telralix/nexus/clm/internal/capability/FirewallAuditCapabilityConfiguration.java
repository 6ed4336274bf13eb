/*
 * Turns the capability's property map into a repository name and a quarantine flag, and fails
 * construction when the repository is absent or empty.
 */
package com.telralix.nexus.clm.internal.capability;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Configuration of a {@link FirewallAuditCapability}: the repository, and whether quarantine is on.
 */
public class FirewallAuditCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  /**
   * These keys are also the ids of the form fields in FirewallAuditCapabilityDescriptor, so the
   * form values land in the map read here.
   */
  @NonNls
  public static final String REPOSITORY = "repository";

  @NonNls
  public static final String QUARANTINE = "quarantine";

  private final String repository;

  private final boolean quarantine;

  /**
   * The repository is required; a missing quarantine flag means off.
   */
  public FirewallAuditCapabilityConfiguration(final Map<String, String> properties) {
    checkNotNull(properties);
    this.repository = properties.get(REPOSITORY);
    // A null and an empty name are both rejected with IllegalArgumentException, so an accepted
    // configuration always names a repository.
    checkArgument(repository != null && !repository.isEmpty(), "Repository is required");
    this.quarantine = parseBoolean(properties.get(QUARANTINE), false);
  }

  public String getRepository() {
    return repository;
  }

  public boolean isQuarantine() {
    return quarantine;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{repository=" + repository + ", quarantine=" + quarantine + '}';
  }
}
