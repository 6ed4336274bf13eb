/*
 * Builds a host process with two plug-ins wired in by hand: a repository firewall and a repository
 * health check. main loads the config, calls create, registers the host's stop for JVM shutdown
 * and then starts the host. create builds each object with explicit constructor arguments and
 * passes shared instances, such as the attribute storage, error manager, evaluation sender and
 * task manager, to every consumer. It then hands components, view handlers, capability types and
 * task factories to the host. The config's content-mode flag picks the audit walker and view
 * handler the firewall uses, and construct reflectively calls constructors that are not public.
 */
import java.lang.reflect.Constructor;
import java.nio.file.Paths;
import java.util.List;

import javax.inject.Provider;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.firewall.docker.DockerManifestEvaluationServiceIqCli;
import com.telralix.nexus.clm.internal.AuditRetryStrategy;
import com.telralix.nexus.clm.internal.FirewallCooperation;
import com.telralix.nexus.clm.internal.FirewallIgnorePatternsEntityAdapter;
import com.telralix.nexus.clm.internal.FirewallPendingTransactionManager;
import com.telralix.nexus.clm.internal.FirewallTransactionEntityAdapter;
import com.telralix.nexus.clm.internal.FirewallTransactionProcessor;
import com.telralix.nexus.clm.internal.FirewallTransactionQueueRegistry;
import com.telralix.nexus.clm.internal.FirewallTransactionSequencer;
import com.telralix.nexus.clm.internal.FirewallTransactionStore;
import com.telralix.nexus.clm.internal.IQErrorManager;
import com.telralix.nexus.clm.internal.IsAssetAuditable;
import com.telralix.nexus.clm.internal.QuarantineContributedHandler;
import com.telralix.nexus.clm.internal.QuarantineStatusUtil;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.RepositoryAuditExecutor;
import com.telralix.nexus.clm.internal.RepositoryAuditFileWalkerProcessor;
import com.telralix.nexus.clm.internal.RepositoryAuditStarter;
import com.telralix.nexus.clm.internal.RepositoryAuditThreadPool;
import com.telralix.nexus.clm.internal.RestClientProvider;
import com.telralix.nexus.clm.internal.RetryWhitelist;
import com.telralix.nexus.clm.internal.capability.ClmCapability;
import com.telralix.nexus.clm.internal.capability.ClmCapabilityDescriptor;
import com.telralix.nexus.clm.internal.capability.FirewallAuditCapability;
import com.telralix.nexus.clm.internal.capability.FirewallAuditCapabilityDescriptor;
import com.telralix.nexus.clm.internal.datastore.DatastoreEvaluationSender;
import com.telralix.nexus.clm.internal.datastore.DefaultFirewallReportHandler;
import com.telralix.nexus.clm.internal.datastore.FirewallContributedHandler;
import com.telralix.nexus.clm.internal.datastore.FirewallReportManager;
import com.telralix.nexus.clm.internal.datastore.IsAssetQuarantinable;
import com.telralix.nexus.clm.internal.datastore.RFC9457FirewallReportHandler;
import com.telralix.nexus.clm.internal.migration.datastore.FirewallQuarantineTimestampResetTask;
import com.telralix.nexus.clm.internal.migration.datastore.FirewallQuarantineTimestampUpgradeStep;
import com.telralix.nexus.clm.internal.orient.EvaluationSender;
import com.telralix.nexus.clm.internal.orient.FirewallAssetEventSubscriber;
import com.telralix.nexus.clm.internal.proprietary.orient.OrientFirewallProprietaryNameTask;
import com.telralix.nexus.clm.vulnerability.service.CustomQuarantineMessageService;
import com.telralix.nexus.plugins.healthcheck.internal.HealthCheckLogConfigurationCustomizer;
import com.telralix.nexus.plugins.healthcheck.internal.capability.HealthCheckCapability;
import com.telralix.nexus.plugins.healthcheck.internal.capability.HealthCheckCapabilityDescriptor;
import com.telralix.nexus.plugins.healthcheck.rest.GADetailsResource;
import com.telralix.nexus.plugins.healthcheck.rest.GAVDetailsResource;
import com.telralix.nexus.plugins.healthcheck.rest.HealthCheckEulaResource;
import com.telralix.nexus.plugins.healthcheck.rest.HealthCheckInfoResource;
import com.telralix.nexus.plugins.healthcheck.rest.HealthCheckStatusResource;
import com.telralix.nexus.plugins.healthcheck.rest.HealthCheckSummaryResource;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.host.HostLicenseService;
import com.telralix.nexus.plugins.healthcheck.service.impl.ConfigServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.EulaServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.HealthCheckTaskManagerImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.InsightServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.SecurityServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.UrlServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.WebServerManagerImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.WebServerServiceImpl;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckEventInspector;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckProcessor;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckTask;
import com.telralix.nexus.plugins.healthcheck.ui.HealthCheckUiContributor;
import com.telralix.nexus.plugins.healthcheck.upgrade.ConfigDatabaseUpgrade_1_5;
import com.telralix.nexus.plugins.healthcheck.upgrade.HealthCheckUpgrade_1_1;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.host.Host;
import org.sonatype.nexus.host.HostConfig;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.types.ProxyType;

/**
 * The example host: reads the config, creates the plug-ins' classes by hand (as the host's injector would), hands
 * them to the host stand-in and starts it. Usage: {@code ExampleHost example/host.properties}.
 */
public class ExampleHost
{
  public static void main(final String[] args) throws Exception {
    // With no argument the config is read from example/host.properties, resolved against the
    // working directory.
    Host host = create(HostConfig.load(Paths.get(args.length > 0 ? args[0] : "example/host.properties")));
    // The hook is registered before start, so host.stop runs on its own thread whenever the JVM
    // shuts down, including a shutdown that begins while the host is still starting.
    Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
    host.start();
  }

  /**
   * The host with both plug-ins wired in, not started yet.
   */
  public static Host create(final HostConfig config) throws Exception {
    // Nothing is started here; the caller starts the returned host, as main does.
    Host host = new Host(config);
    // One provider of the config database is shared by the ignore-pattern check, the transaction
    // store and both health-check upgrades.
    Provider<DatabaseInstance> configDb = host.databases().config();
    // Read from the nexus.firewall.unquarantineUpdatePeriod system property, "60s" when unset; the
    // same value goes to the unquarantine updaters of both modes.
    Time unquarantinePeriod = Time.parse(System.getProperty("nexus.firewall.unquarantineUpdatePeriod", "60s"));

    // Firewall: IQ connection, attributes, transaction queue
    ClmConnector clmConnector = new ClmConnector(host.capabilities(), host.http(), host.applicationConfiguration(),
        host.secrets(), List.of());
    // Each client the provider hands out is built from the connector's current configuration, so
    // every firewall part below that takes it sees a changed connection on its next call.
    RestClientProvider restClientProvider = new RestClientProvider(clmConnector);
    // This single store is shared by the audit walkers, audit starter, audit capability, timestamp
    // reset task and the handlers of both modes, so they all read and write the same firewall
    // attributes.
    RepositoryAttributeStorage repositoryAttributes = new RepositoryAttributeStorage(host.repositories());
    // Written with its full name because the datastore package has a class with the same simple
    // name, used in content mode below, and only one of the two can be imported.
    com.telralix.nexus.clm.internal.AssetAttributeStorage assetAttributes =
        new com.telralix.nexus.clm.internal.AssetAttributeStorage();
    // One error manager is shared by the transaction processor, each orient audit executor and the
    // content-mode handler, so all of them record into one per-repository error map.
    IQErrorManager iqErrorManager = new IQErrorManager();
    FirewallIgnorePatternsEntityAdapter ignorePatternsAdapter = new FirewallIgnorePatternsEntityAdapter();
    // The event manager is set through a setter after construction and before install; the
    // transaction adapter below is set up the same way.
    ignorePatternsAdapter.setEventManager(host.events());
    IsAssetAuditable isAssetAuditable = new IsAssetAuditable(restClientProvider, ignorePatternsAdapter, configDb);
    FirewallTransactionEntityAdapter transactionAdapter =
        new FirewallTransactionEntityAdapter(new FirewallTransactionSequencer());
    transactionAdapter.setEventManager(host.events());
    FirewallTransactionStore transactionStore = new FirewallTransactionStore(configDb, transactionAdapter);
    EvaluationSender evaluationSender = new EvaluationSender(restClientProvider, assetAttributes, repositoryAttributes);
    // The processor gets the orient-mode updater of unquarantined components, built here with the
    // shared period and the internal asset attributes.
    FirewallTransactionProcessor transactionProcessor = new FirewallTransactionProcessor(restClientProvider,
        evaluationSender, new com.telralix.nexus.clm.internal.UnquarantinedComponentsUpdater(restClientProvider,
        repositoryAttributes, assetAttributes, unquarantinePeriod), isAssetAuditable, host.repositories(),
        host.events(), iqErrorManager, clmConnector);
    // The pending-transaction manager installed below is given this same registry and store.
    FirewallTransactionQueueRegistry queueRegistry = new FirewallTransactionQueueRegistry(transactionProcessor,
        new RetryWhitelist(), transactionStore, host.node(), null);
    // A single pool serves every audit executor, so the audit batches of all repositories together
    // are bounded by its thread count.
    RepositoryAuditThreadPool auditThreadPool = new RepositoryAuditThreadPool();
    // A provider rather than one instance: the audit starter calls get for each audit, so each
    // audit gets a new walker. In orient mode each walker also gets its own executor with a
    // factory of retry strategies, while all of them share the pool, sender, attributes and error
    // manager.
    Provider<RepositoryAuditFileWalkerProcessor> auditWalkers = config.isContentMode()
        ? com.telralix.nexus.clm.internal.datastore.RepositoryAuditFileWalkerProcessor::new
        : () -> new com.telralix.nexus.clm.internal.orient.RepositoryAuditFileWalkerProcessor(
            new RepositoryAuditExecutor(auditThreadPool, evaluationSender, AuditRetryStrategy::new, iqErrorManager),
            repositoryAttributes, assetAttributes, isAssetAuditable);
    // install receives the very objects the other parts were built with, so the host's components
    // and this wiring share their state.
    host.install(ignorePatternsAdapter, transactionAdapter, isAssetAuditable, transactionStore, queueRegistry,
        new FirewallPendingTransactionManager(host.capabilities(), queueRegistry, transactionStore),
        new RepositoryAuditStarter(repositoryAttributes, auditWalkers),
        new FirewallQuarantineTimestampUpgradeStep(host.scheduler(), host.scheduler()));
    host.capabilityType(new ClmCapabilityDescriptor(), ClmCapability::new);
    // The factory gives each new audit capability the shared repository attributes and queue
    // registry.
    host.capabilityType(new FirewallAuditCapabilityDescriptor(),
        () -> new FirewallAuditCapability(repositoryAttributes, queueRegistry));
    // Integer.getInteger returns 100 when nexus.firewall.name.batch is unset or not a valid
    // integer.
    int nameBatch = Integer.getInteger("nexus.firewall.name.batch", 100);
    // Each call builds a new task; the repository manager is set afterwards because the
    // constructor takes only the client provider and the batch size.
    host.task(Host.PROPRIETARY_NAMES_TASK, () -> {
      OrientFirewallProprietaryNameTask task = new OrientFirewallProprietaryNameTask(restClientProvider, nameBatch);
      task.setRepositoryManager(host.repositories());
      return task;
    });
    host.task("firewall.quarantine.timestamp.reset",
        () -> new FirewallQuarantineTimestampResetTask(host.repositories(), repositoryAttributes));

    // Firewall: the view chain's handler, content or orient mode
    if (config.isContentMode()) {
      // Content mode keeps asset attributes in this datastore store, separate from the internal
      // one used by the orient-mode sender above.
      com.telralix.nexus.clm.internal.datastore.AssetAttributeStorage contentAssetAttributes =
          new com.telralix.nexus.clm.internal.datastore.AssetAttributeStorage();
      // Image evaluation is on unless nexus.container.images.eval.enabled is set to something
      // other than a case-insensitive "true". The same instance goes to the sender, the updater
      // and the handler.
      DockerManifestEvaluationServiceIqCli dockerEvaluation = new DockerManifestEvaluationServiceIqCli(
          Boolean.parseBoolean(System.getProperty("nexus.container.images.eval.enabled", "true")), clmConnector,
          contentAssetAttributes, host.node(), host.baseUrl(), host.secrets(), host.directories(),
          System.getProperty("nexus.firewall.container.workdirectory", ""));
      // This instance is passed both inside the handler list and as the manager's separate
      // argument, so one object serves in both places.
      DefaultFirewallReportHandler defaultReportHandler = new DefaultFirewallReportHandler();
      // RFC 9457 reports are included unless nexus.firewall.RFC9457.enabled is set to something
      // other than "true"; the handler shares the attributes, ignore-pattern check, error manager
      // and connector built above.
      host.handlers(new FirewallContributedHandler(repositoryAttributes, contentAssetAttributes, isAssetAuditable,
          new IsAssetQuarantinable(repositoryAttributes), new FirewallCooperation(),
          new DatastoreEvaluationSender(restClientProvider, contentAssetAttributes, dockerEvaluation),
          new com.telralix.nexus.clm.internal.datastore.UnquarantinedComponentsUpdater(restClientProvider,
              repositoryAttributes, contentAssetAttributes, dockerEvaluation, unquarantinePeriod),
          iqErrorManager, new CustomQuarantineMessageService(clmConnector), clmConnector,
          new FirewallReportManager(List.of(defaultReportHandler, new RFC9457FirewallReportHandler(
              Boolean.parseBoolean(System.getProperty("nexus.firewall.RFC9457.enabled", "true")))),
              defaultReportHandler),
          dockerEvaluation));
    }
    else {
      // In orient mode, asset events reach this subscriber, and the handler below uses the same
      // queue registry.
      host.install(new FirewallAssetEventSubscriber(repositoryAttributes, isAssetAuditable, queueRegistry));
      host.handlers(new QuarantineContributedHandler(repositoryAttributes, new QuarantineStatusUtil(repositoryAttributes),
          isAssetAuditable, queueRegistry));
    }

    // Health check
    LicenseService license = new HostLicenseService(config.getRhcUrl());
    // ConfigServiceImpl's constructor is not public, so it is called reflectively.
    ConfigService configService = construct(ConfigServiceImpl.class, host.directories(), license);
    EulaService eula = new EulaServiceImpl();
    NexusIDService nexusId = new NexusIDService(host.node());
    InsightService insight = new InsightServiceImpl(configService, new UrlServiceImpl(configService, license), nexusId,
        host.http());
    // The manager gets a factory instead of a service, so it can create web server services when
    // it needs them, each using the host's MIME types.
    WebServerManager webServerManager = new WebServerManagerImpl(() -> new WebServerServiceImpl(host.mime()),
        host.directories());
    // This one task manager is shared by the event inspector, status resource, capability and
    // health check task.
    HealthCheckTaskManagerImpl taskManager = new HealthCheckTaskManagerImpl(host.scheduler(), webServerManager, insight,
        host.events(), configService, host.repositories());
    host.install(insight, new HealthCheckEventInspector(host.repositories(), configService, taskManager, insight),
        new HealthCheckLogConfigurationCustomizer(), new HealthCheckUiContributor(),
        new ConfigDatabaseUpgrade_1_5(configDb, host.directories()), new HealthCheckUpgrade_1_1(configDb),
        new GADetailsResource(insight, configService, host.repositories()),
        new GAVDetailsResource(insight, configService, host.repositories()),
        new HealthCheckEulaResource(eula),
        new HealthCheckInfoResource(nexusId, new SecurityServiceImpl(host.securityConfiguration())),
        new HealthCheckStatusResource(host.repositories(), configService, taskManager, webServerManager, List.of(),
            eula, license, host.capabilities()),
        new HealthCheckSummaryResource(webServerManager));
    // The descriptor and each new capability use the same EULA service as the EULA resource.
    host.capabilityType(new HealthCheckCapabilityDescriptor(eula), () -> new HealthCheckCapability(taskManager, eula));
    // Each get reflectively builds a new processor with a new anonymizer, a scanner logging under
    // the processor's name, the node id service and a maven2 format.
    Provider<HealthCheckProcessor> processors = () -> construct(HealthCheckProcessor.class, new Anonymizer(),
        new ClientScanner(LoggerFactory.getLogger(HealthCheckProcessor.class)), nexusId, new ProxyType(),
        new Format("maven2"));
    // Each run gets a new task sharing the services above; the processor provider lets the task
    // obtain fresh processors.
    host.task("HealthCheckTask", () -> new HealthCheckTask(webServerManager, insight, taskManager, configService,
        host.walker(), host.repositories(), processors, new ScanWriterFactory()));
    return host;
  }

  /**
   * Calls the one constructor of a class whose constructor is not public (as the injector does).
   */
  private static <T> T construct(final Class<T> type, final Object... args) {
    try {
      // getDeclaredConstructors returns constructors in no particular order, so taking the first
      // is well defined only when the class declares exactly one.
      Constructor<?> constructor = type.getDeclaredConstructors()[0];
      // This lifts the language access check, so a constructor that is not public can be invoked
      // from this class.
      constructor.setAccessible(true);
      // The arguments are passed in order; a wrong count or wrong types throw
      // IllegalArgumentException, which is not caught here.
      return type.cast(constructor.newInstance(args));
    }
    catch (ReflectiveOperationException e) {
      // Reflective failures, including an exception thrown by the constructor itself, are rethrown
      // unchecked with the class name, so lambdas such as the processor provider need no throws
      // clause.
      throw new IllegalStateException("Cannot create " + type.getName(), e);
    }
  }
}
