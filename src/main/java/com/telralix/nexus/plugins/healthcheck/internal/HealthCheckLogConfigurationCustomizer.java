/*
 * Sets the level of every logger under the health check package to the default level whenever the
 * logging configuration is customized.
 */
package com.telralix.nexus.plugins.healthcheck.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.log.LoggerLevel;

/**
 * Configures how we log by default.
 *
 */
@Singleton
@Named
public class HealthCheckLogConfigurationCustomizer
    implements LogConfigurationCustomizer
{

    @Override
    public void customize(final Configuration configuration)
    {
        configuration.setLoggerLevel("com.telralix.nexus.plugins.healthcheck",
                                     LoggerLevel.DEFAULT);
    }
}
