/*
 * Links the capability lifecycle to HealthCheckTaskManager: each callback passes the stored
 * configuredForAll flag to a configure call. On creation the flag is passed as both arguments, and
 * the EULA is accepted if it was not already. Update and activation pass false as the second
 * argument. Removal passes false for both. Status and description show the same text, built from
 * the current config.
 */
package com.telralix.nexus.plugins.healthcheck.internal.capability;

import com.telralix.nexus.plugins.healthcheck.HealthCheckConfiguration;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.capability.support.CapabilitySupport;

/**
 * Describes, controls and dispatches repository health check service calls. The job of this class is to manage
 * repository health check service. It handles all the management and delegates to {@link
 * com.telralix.nexus.plugins.healthcheck.task.HealthCheckTask} to do the actual work.
 */
@Named("healthcheck")
public class HealthCheckCapability
    extends CapabilitySupport<HealthCheckConfiguration>
{

    /**
     * The service that each lifecycle callback drives; these callbacks never schedule work
     * themselves.
     */
    private final HealthCheckTaskManager healthCheckTaskManager;

    private final EulaService eulaService;

    /**
     * Constructor.
     * @param healthCheckTaskManager the healthcheck scheduling/manager service
     * @param eulaService the eula tracking service
     */
    @Inject
    public HealthCheckCapability(final HealthCheckTaskManager healthCheckTaskManager, final EulaService eulaService)
    {
        this.healthCheckTaskManager = healthCheckTaskManager;
        this.eulaService = eulaService;
    }

    @Override
    protected HealthCheckConfiguration createConfig(final Map<String, String> properties) {
        return new HealthCheckConfiguration(properties);
    }

    @Override
    protected void onUpdate(final HealthCheckConfiguration config) throws Exception {
        healthCheckTaskManager.configure(config.isConfiguredForAll(), false);
    }

    @Override
    protected void onActivate(final HealthCheckConfiguration config) throws Exception {
        healthCheckTaskManager.configure(config.isConfiguredForAll(), false);
    }

    @Override
    public void onCreate(final HealthCheckConfiguration config) throws Exception {
        // Only creation passes the flag as the second argument. Editing an existing capability
        // therefore never passes true there.
        healthCheckTaskManager.configure(config.isConfiguredForAll(), config.isConfiguredForAll());
        // The check keeps acceptance from being recorded again when a capability is recreated
        // after the EULA was already accepted.
        if (!eulaService.isEulaAccepted()) {
            eulaService.acceptEula();
        }
    }

    @Override
    protected void onRemove(final HealthCheckConfiguration config) throws Exception {
        // The removed config is ignored; both arguments are false whatever the flag was.
        healthCheckTaskManager.configure(false, false);
    }

    @Override
    protected String renderStatus() throws Exception {
        return decideStatus();
    }

    @Override
    protected String renderDescription() throws Exception {
        return decideStatus();
    }

    /**
     * Reads getConfig() at render time, so the text follows the latest update, for example
     * "Configured for all supported repositories: true".
     */
    private String decideStatus() {
        return "Configured for all supported repositories: " + getConfig().isConfiguredForAll();
    }
}
