/*
 * Handles platform events for the health check plugin. At startup it matches the scheduled health
 * check tasks to each repository's enabled setting. When the global remote connection or proxy
 * settings change, it resets the Insight HTTP client. Each of the three subscriber methods passes
 * its event to inspect, which chooses the action by event type.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.events.GlobalRemoteConnectionSettingsChangedEvent;
import org.sonatype.nexus.configuration.application.events.GlobalRemoteProxySettingsChangedEvent;
import org.sonatype.nexus.events.Asynchronous;
import org.sonatype.nexus.events.Event;
import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.proxy.events.NexusStartedEvent;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named( "HealthCheckEventInspector" )
@Singleton
public class HealthCheckEventInspector
        extends ComponentSupport
        implements EventSubscriber, Asynchronous
{
    private final RepositoryRegistry repoRegistry;

    private final ConfigService config;

    private final HealthCheckTaskManager taskManager;

    private final InsightService insight;

    @Inject
    public HealthCheckEventInspector(final RepositoryRegistry repoRegistry,
                                     final ConfigService config,
                                     final HealthCheckTaskManager taskManager,
                                     final InsightService insight)
    {
        this.repoRegistry = repoRegistry;
        this.config = config;
        this.taskManager = taskManager;
        this.insight = insight;
    }

    @Subscribe
    public void on(final NexusStartedEvent evt){
        inspect(evt);
    }

    @Subscribe
    public void on(final GlobalRemoteConnectionSettingsChangedEvent evt){
        inspect( evt );
    }

    @Subscribe
    public void on(final GlobalRemoteProxySettingsChangedEvent evt){
        inspect( evt );
    }

    protected void inspect(final Event<?> evt) {
        if ( evt instanceof NexusStartedEvent )
        {
            // Duplicate tasks are cleared first, before the loop schedules or stops a task for
            // each repository.
            taskManager.removeDuplicates();
            Collection<Repository> repositories = repoRegistry.getRepositories();
            for ( Repository repo : repositories )
            {
                // Repositories that HealthCheckTask does not support are skipped, so no task is
                // scheduled or stopped for them.
                if ( HealthCheckTask.isSupported( repo ) )
                {
                    // check if we're gonna run the health check
                    if ( config.isEnabled( repo.getId() ) )
                    {
                        taskManager.scheduleTask( repo.getId() );
                    }
                    else
                    {
                        // Disabled repositories have stopTask called, so the startup pass handles
                        // both outcomes for every supported repository.
                        taskManager.stopTask( repo.getId() );
                    }
                }
            }
        }
        else if ( evt instanceof GlobalRemoteConnectionSettingsChangedEvent
                || evt instanceof GlobalRemoteProxySettingsChangedEvent )
        {
            // Both settings events lead to the same reset of the Insight HTTP client, and nothing
            // else is done for them.
            insight.resetHttpClient();
        }
    }
}
