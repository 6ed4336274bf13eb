// Stand-in for the host itself: holds its services and starts the plug-ins' components in the host's order.
package org.sonatype.nexus.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.app.ManagedLifecycle.Phase;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.events.EventSubscriber;
import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.orient.DatabaseUpgradeSupport;
import org.sonatype.nexus.plugins.capabilities.Capability;
import org.sonatype.nexus.plugins.capabilities.CapabilityDescriptor;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.ui.contribution.UiContributor;
import org.sonatype.nexus.proxy.events.NexusStartedEvent;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;
import org.sonatype.sisu.siesta.common.Resource;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * The host's services over one work folder, and the plug-in components handed to it. {@link #start()} runs: databases,
 * upgrade steps, lifecycle components of the phases SCHEMAS and SERVICES, subscribers, repositories, the configured
 * capabilities, the CAPABILITIES phase, the web server, the started event and the post-start-up tasks.
 */
public class Host
    extends ComponentSupport
{
  /**
   * The task type of the firewall's proprietary names task (POST /service/rest/tasks/run?type=...).
   */
  public static final String PROPRIETARY_NAMES_TASK = "firewall.proprietary.names";

  public static final CapabilityType IQ_CAPABILITY = CapabilityType.capabilityType("clm");

  public static final CapabilityType FIREWALL_AUDIT_CAPABILITY = CapabilityType.capabilityType("firewall.audit");

  public static final CapabilityType HEALTH_CHECK_CAPABILITY = CapabilityType.capabilityType("healthcheck");

  private final HostConfig config;

  private final HostDirectories directories;

  private final HostNode node;

  private final HostEventBus events = new HostEventBus();

  private final HostScheduler scheduler = new HostScheduler();

  private final HostCapabilityRegistry capabilities = new HostCapabilityRegistry();

  private final HostHttp http = new HostHttp(20_000, 2);

  private final HostSecrets secrets = new HostSecrets();

  private final HostBaseUrl baseUrl;

  private final HostSecurityConfiguration securityConfiguration =
      new HostSecurityConfiguration(HostWeb.ANONYMOUS);

  private final MimeSupport mime = new MimeSupport();

  private final HostDatabases databases;

  private final HostRepositoryManager repositories;

  private final HostWalker walker;

  private final List<Object> components = new ArrayList<>();

  private final List<ContributedHandler> handlers = new ArrayList<>();

  private HostWeb web;

  private boolean started;

  public Host(final HostConfig config) throws IOException {
    this.config = checkNotNull(config);
    this.directories = new HostDirectories(config.getWorkDir().toFile());
    this.node = new HostNode(config.getWorkDir());
    this.baseUrl = new HostBaseUrl(config.getBaseUrl());
    this.databases = new HostDatabases(config.getWorkDir());
    this.repositories = new HostRepositoryManager(databases, events, directories);
    this.walker = new HostWalker(repositories);
  }

  public HostDirectories directories() {
    return directories;
  }

  public HostNode node() {
    return node;
  }

  public HostEventBus events() {
    return events;
  }

  public HostScheduler scheduler() {
    return scheduler;
  }

  public HostCapabilityRegistry capabilities() {
    return capabilities;
  }

  public HostHttp http() {
    return http;
  }

  /**
   * The global settings (remote connection) come with the HTTP client setup.
   */
  public HostHttp applicationConfiguration() {
    return http;
  }

  public HostSecrets secrets() {
    return secrets;
  }

  public HostBaseUrl baseUrl() {
    return baseUrl;
  }

  public HostSecurityConfiguration securityConfiguration() {
    return securityConfiguration;
  }

  public MimeSupport mime() {
    return mime;
  }

  public HostDatabases databases() {
    return databases;
  }

  public HostRepositoryManager repositories() {
    return repositories;
  }

  public HostWalker walker() {
    return walker;
  }

  /**
   * Hands plug-in components to the host; at start each is used for what it is: upgrade step, lifecycle component
   * ({@link ManagedLifecycle}), event subscriber ({@link EventAware}, {@link EventSubscriber}), log customizer, UI
   * contributor, REST resource ({@link Resource}).
   */
  public void install(final Object... components) {
    checkState(!started, "Already started");
    this.components.addAll(List.of(components));
  }

  public void capabilityType(final CapabilityDescriptor descriptor, final Supplier<? extends Capability> factory) {
    capabilities.registerType(descriptor, factory);
  }

  public void task(final String typeId, final Supplier<?> factory) {
    scheduler.registerTaskFactory(typeId, factory);
  }

  /**
   * The contributed handlers of the view chain, run before the storage handler.
   */
  public void handlers(final ContributedHandler... handlers) {
    this.handlers.addAll(List.of(handlers));
  }

  public synchronized void start() throws Exception {
    checkState(!started, "Already started");
    started = true;
    log.info("Starting the host in {} mode, work folder {}", config.getMode(), config.getWorkDir());

    databases.start();

    new HostUpgradeRunner(databases.config()).apply(all(DatabaseUpgradeSupport.class),
        all(RepeatableDatabaseMigrationStep.class));

    new HostLogConfiguration().customize(all(LogConfigurationCustomizer.class));

    // Only the SCHEMAS, SERVICES and CAPABILITIES phases are started, so a component annotated
    // with any other phase never starts here; the host itself steps through each of its phases in
    // order.
    startPhase(Phase.SCHEMAS);
    startPhase(Phase.SERVICES);

    List<Object> subscribers = components.stream()
        .filter(c -> c instanceof EventAware || c instanceof EventSubscriber)
        .collect(Collectors.toList());
    subscribers.forEach(events::register);
    log.info("registered event subscribers: {}", names(subscribers));

    for (UiContributor contributor : all(UiContributor.class)) {
      log.info("UI contribution of {}: {}", contributor.getClass().getSimpleName(),
          contributor.contribute(false).getDependencies());
    }

    // Repositories are built from the config on every start, while the host reads its repositories
    // from stored configuration.
    for (HostConfig.RepositoryConfig repository : config.getRepositories()) {
      repositories.add(repository);
    }

    addCapabilities();
    // the CAPABILITIES phase's components start once the capabilities are loaded
    startPhase(Phase.CAPABILITIES);

    web = new HostWeb(config, new ViewServlet(repositories, handlers), all(Resource.class), scheduler);
    web.start();

    events.post(new NexusStartedEvent(this));
    scheduler.runPostStartup();
    log.info("Host started: {}", config.getBaseUrl());
  }

  public synchronized void stop() {
    if (!started) {
      return;
    }
    started = false;
    try {
      if (web != null) {
        web.stop();
      }
    }
    catch (Exception e) {
      log.warn("Stopping the web server failed", e);
    }
    scheduler.shutdown();
    List<StateGuardLifecycleSupport> lifecycle = all(StateGuardLifecycleSupport.class);
    for (int i = Phase.values().length - 1; i >= 0; i--) {
      for (StateGuardLifecycleSupport component : lifecycle) {
        ManagedLifecycle managed = component.getClass().getAnnotation(ManagedLifecycle.class);
        if (managed != null && managed.phase() == Phase.values()[i]) {
          try {
            component.stop();
          }
          catch (Exception e) {
            log.warn("Stopping {} failed", component.getClass().getSimpleName(), e);
          }
        }
      }
    }
    events.shutdown();
    databases.stop();
    log.info("Host stopped");
  }

  /**
   * The IQ connection, the firewall audits and the health check, as the config gives them.
   */
  private void addCapabilities() throws Exception {
    Map<String, String> iq = config.getIqCapabilityProperties();
    if (iq != null) {
      Map<String, String> shown = new LinkedHashMap<>(iq);
      shown.computeIfPresent("password", (k, v) -> "****");
      // The IQ and health check capabilities are never stored here, so each start adds them again
      // through onCreate; the host keeps every capability in its database and calls onLoad for it
      // on the next start.
      addCapability(IQ_CAPABILITY, iq, shown);
    }
    // The firewall audits of the last start are loaded as a host loads its stored capabilities; one the config no
    // longer lists (or lists with other properties) is then removed, as a user's removal would.
    List<Map<String, String>> audits = new ArrayList<>();
    config.getFirewallAudits().forEach((repository, quarantine) -> audits.add(Map.of("repository", repository,
        "quarantine", String.valueOf(quarantine))));
    List<Map<String, String>> stored = databases.capabilities(FIREWALL_AUDIT_CAPABILITY.toString());
    for (Map<String, String> properties : stored) {
      CapabilityReference reference = capabilities.load(FIREWALL_AUDIT_CAPABILITY, true, null, properties);
      if (!audits.contains(properties)) {
        capabilities.remove(reference.context().id());
        log.info("removed capability {} {}: no longer in the config", FIREWALL_AUDIT_CAPABILITY, properties);
      }
      else {
        log.info("loaded capability {} {}", FIREWALL_AUDIT_CAPABILITY, properties);
      }
    }
    for (Map<String, String> properties : audits) {
      if (!stored.contains(properties)) {
        addCapability(FIREWALL_AUDIT_CAPABILITY, properties, properties);
      }
    }
    databases.saveCapabilities(FIREWALL_AUDIT_CAPABILITY.toString(), audits);
    if (config.isHealthCheckEnabled()) {
      Map<String, String> properties = Map.of("configuredForAll", String.valueOf(config.isHealthCheckConfiguredForAll()));
      addCapability(HEALTH_CHECK_CAPABILITY, properties, properties);
    }
  }

  private void addCapability(final CapabilityType type,
                             final Map<String, String> properties,
                             final Map<String, String> shown)
  {
    try {
      capabilities.add(type, true, null, properties);
      log.info("added capability {} {}", type, shown);
    }
    catch (Exception e) {
      log.warn("Cannot add capability {} {}: {}", type, shown, e.toString(), e);
    }
  }

  private void startPhase(final Phase phase) throws Exception {
    List<StateGuardLifecycleSupport> phaseComponents = all(StateGuardLifecycleSupport.class).stream()
        .filter(c -> c.getClass().isAnnotationPresent(ManagedLifecycle.class)
            && c.getClass().getAnnotation(ManagedLifecycle.class).phase() == phase)
        .collect(Collectors.toList());
    for (StateGuardLifecycleSupport component : phaseComponents) {
      component.start();
    }
    log.info("started lifecycle components in phase {}: {}", phase, names(phaseComponents));
  }

  private <T> List<T> all(final Class<T> type) {
    return components.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
  }

  private static String names(final List<?> objects) {
    return objects.stream().map(o -> o.getClass().getSimpleName()).collect(Collectors.joining(", "));
  }
}
