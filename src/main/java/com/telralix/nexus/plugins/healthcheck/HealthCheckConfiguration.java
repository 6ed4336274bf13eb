/*
 * Holds the one boolean setting of the health check capability and converts it between the string
 * property map that the capability framework stores and a typed field. The map constructor reads
 * the "configuredForAll" key, and toProperties writes it back as "true" or "false", so a round
 * trip keeps the value.
 */
package com.telralix.nexus.plugins.healthcheck;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * A config describing multiple settings of {@link com.telralix.nexus.plugins.healthcheck.task.HealthCheckTask}.
 */
public class HealthCheckConfiguration
    extends CapabilityConfigurationSupport
{

    @NonNls
    public static final String CONFIGURED_FOR_ALL = "configuredForAll";

    // default is false
    private boolean configuredForAll;

    public HealthCheckConfiguration() {
    }

    public HealthCheckConfiguration(final boolean configuredForAll)
    {
        this.configuredForAll = configuredForAll;
    }

    public HealthCheckConfiguration(final Map<String, String> properties) {
        // Rejects a null map up front, before any key lookup, so a missing map fails here and not
        // deeper in parsing.
        Preconditions.checkNotNull(properties);

        // False is passed as the default, so a map without this key yields a capability that is
        // not configured for all repositories.
        configuredForAll = parseBoolean(properties.get(CONFIGURED_FOR_ALL), false);
    }

    public boolean isConfiguredForAll() {
        return configuredForAll;
    }

    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append(getClass().getSimpleName()).append("{");

        result.append("configuredForAll=").append(configuredForAll);
        result.append('}');

        return result.toString();
    }

    public Map<String, String> toProperties() {
        Map<String, String> properties = new HashMap<String, String>();
        // Uses the same key constant as the map constructor, which is what lets createConfig
        // rebuild this object from the stored map.
        properties.put(CONFIGURED_FOR_ALL, Boolean.toString(isConfiguredForAll()));
        return properties;
    }
}
