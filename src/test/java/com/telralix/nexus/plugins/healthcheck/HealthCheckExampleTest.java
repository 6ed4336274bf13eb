/*
 * Starts an example host from example/host.properties with its port, base URL, work directory and
 * RHC URL replaced, IQ left empty, and RHC served by a local stub on another free port. Ordered
 * tests then call the healthcheck REST endpoints over HTTP as the admin account, and each relies
 * on state left by the ones before it: EULA acceptance, which proxies are enabled, the capability,
 * the configuration file. All state is static and shared, set up once in start() and torn down in
 * stop(). The later tests also use JMX, the host's event bus and the service classes directly.
 */
package com.telralix.nexus.plugins.healthcheck;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.plugins.healthcheck.internal.HealthCheckLogConfigurationCustomizer;
import com.telralix.nexus.plugins.healthcheck.internal.capability.HealthCheckCapability;
import com.telralix.nexus.plugins.healthcheck.internal.capability.HealthCheckCapabilityDescriptor;
import com.telralix.nexus.plugins.healthcheck.rest.dto.insight.ArtifactInfo;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;
import com.telralix.nexus.plugins.healthcheck.service.host.HostLicenseService;
import com.telralix.nexus.plugins.healthcheck.service.impl.EulaServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.InsightServiceImpl;
import com.telralix.nexus.plugins.healthcheck.service.impl.UrlServiceImpl;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckEventInspector;
import com.telralix.nexus.plugins.healthcheck.ui.HealthCheckUiContributor;
import com.telralix.rhc.stub.RhcStubServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.configuration.application.events.GlobalRemoteConnectionSettingsChangedEvent;
import org.sonatype.nexus.host.Host;
import org.sonatype.nexus.host.HostConfig;
import org.sonatype.nexus.host.HostHttp;
import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.log.LoggerLevel;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The health check against one example host (example/host.properties, no IQ) and the RHC stand-in, in this order.
 */
@TestMethodOrder(OrderAnnotation.class)
class HealthCheckExampleTest
{
  /**
   * Path prefix of the healthcheck REST endpoints, relative to base.
   */
  private static final String HC = "/service/siesta/healthcheck/";

  private static final ObjectMapper JSON = new ObjectMapper();

  private static final HttpClient HTTP = HttpClient.newHttpClient();

  /**
   * The platform MBean server, where the host registers the configuration bean named by
   * CONFIGURATION.
   */
  private static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();

  private static ObjectName CONFIGURATION;

  /**
   * One temporary directory for the whole class, holding the preference root, the host's work
   * directory and etc/healthcheck.properties.
   */
  @TempDir
  static Path work;

  private static HostConfig config;

  private static Host host;

  private static HttpServer rhc;

  private static String base;

  private static String rhcUrl;

  @BeforeAll
  static void start() throws Exception {
    CONFIGURATION = new ObjectName("com.telralix.nexus.plugins.healthcheck:name=Configuration");
    // the EULA flag lives in the user's preferences: keep this run's apart
    System.setProperty("java.util.prefs.userRoot", work.resolve("prefs").toString());
    new EulaServiceImpl().clearEula();
    // Drops any bean already registered under that name in this JVM before the host starts.
    if (JMX.isRegistered(CONFIGURATION)) {
      JMX.unregisterMBean(CONFIGURATION);
    }
    int rhcPort = freePort();
    rhc = new RhcStubServer(new File("example/rhc-data.json"), 86400).start(rhcPort);
    rhcUrl = "http://127.0.0.1:" + rhcPort;
    int port = freePort();
    base = "http://127.0.0.1:" + port;
    config = HostConfig.load(Paths.get("example/host.properties"));
    // The npm-later definition is added here but is listed as a repository only in order 7, when
    // the "repositories" property selects it.
    Map.of("port", String.valueOf(port), "baseUrl", base, "workDir", work.toString(), "iq.url", "",
        "firewall.audit", "", "rhc.url", rhcUrl, "repository.npm-later.format", "npm",
        "repository.npm-later.remote", "example/remote/npm").forEach(config.getProperties()::setProperty);
    Files.createDirectories(work.resolve("etc")); // enabled before start: start-up schedules its task
    Files.writeString(work.resolve("etc/healthcheck.properties"), "npm-proxy.enabled=true\n");
    // The host class lives in the default package and is built through its static
    // create(HostConfig).
    host = (Host) Class.forName("ExampleHost").getMethod("create", HostConfig.class).invoke(null, config);
    host.start();
    // Fetching this jar through maven-proxy gives the scan in order 3 an item to upload.
    assertEquals(200, get("/repository/maven-proxy/org/example/demo-lib/1.0/demo-lib-1.0.jar").statusCode());
  }

  @AfterAll
  static void stop() {
    host.stop();
    rhc.stop(0);
  }

  @Test
  @Order(2)
  void statusListsProxiesAndEnablingNeedsTheEula() throws Exception {
    // Proxies are listed in this order; npm-proxy is already active from the file written before
    // start.
    JsonNode list = json(get(HC + "healthCheckStatus"));
    assertFalse(list.path("eulaAccepted").asBoolean());
    assertEquals(List.of("maven-proxy", "npm-proxy", "docker-proxy"), list.path("repositories").findValuesAsText("id"));
    assertEquals("disabled", status("maven-proxy"));
    assertNotEquals("disabled", status("npm-proxy")); // enabled before start, start-up scheduled its task
    String enable = "{\"id\":\"maven-proxy\",\"status\":\"enabled\"}";
    // Enabling without eulaAccepted is refused with 409; with it, the proxy starts analyzing and
    // the EULA reads accepted.
    assertEquals(409, send("PUT", HC + "healthCheckStatus", enable).statusCode());
    assertEquals(200, send("PUT", HC + "healthCheckStatus?eulaAccepted=true", enable).statusCode());
    assertEquals("analyzing", status("maven-proxy"));
    assertTrue(json(get(HC + "healthCheckEula")).path("accepted").asBoolean());
    // Revoking the EULA here is why order 6 again sees 409 before accepting.
    assertEquals(204, send("POST", HC + "healthCheckEula?eulaAccepted=false", null).statusCode());
    assertFalse(json(get(HC + "healthCheckEula")).path("accepted").asBoolean());
  }

  @Test
  @Order(3)
  void scanIsUploadedAndItsReportServed() throws Exception {
    JsonNode dto = null;
    // Polls up to 100 times at 200 ms, about 20 seconds, until maven-proxy leaves "analyzing" for
    // "enabled".
    for (int i = 0; i < 100 && (dto == null || !dto.path("status").asText().equals("enabled")); i++) {
      Thread.sleep(200);
      dto = json(get(HC + "healthCheckStatus/maven-proxy"));
    }
    assertEquals("enabled", dto.path("status").asText());
    assertEquals(1, dto.path("securityIssueCount").asInt());
    // The stub's admin state is read without credentials and must list the jar fetched in start().
    JsonNode state = json(send("GET", rhcUrl + "/admin/state", null, false));
    assertTrue(state.path("maven-proxy").path("items").findValuesAsText("path")
        .contains("org/example/demo-lib/1.0/demo-lib-1.0.jar"));

    // The summary URL redirects to a hex-named folder's summary.html, which send() requests as an
    // absolute URL.
    HttpResponse<String> redirect = get(dto.path("healthCheckSummaryUrl").asText());
    assertEquals(302, redirect.statusCode());
    String location = redirect.headers().firstValue("Location").orElseThrow();
    assertTrue(location.matches(".*/maven-proxy/[0-9a-f]+/summary\\.html"), location);
    HttpResponse<String> page = get(location);
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("Repository maven-proxy"));
  }

  @Test
  @Order(4)
  void infoGivesTheNexusIdToAdminsOnly() throws Exception {
    assertEquals(host.node().getId(), json(get(HC + "healthCheckInfo")).path("nexusId").asText());
    // The same call without credentials is refused with 403.
    assertEquals(403, send("GET", HC + "healthCheckInfo", null, false).statusCode());
  }

  @Test
  @Order(5)
  void gaAndGavDetailsAreFilledFromRhc() throws Exception {
    // Popularity values come from the RHC data file; the two gav answers keep the request order.
    JsonNode ga = json(send("PUT", HC + "gaDetails",
        "{\"gaDetails\":[{\"groupId\":\"org.example\",\"artifactId\":\"demo-lib\"}]}")).path("gaDetails");
    assertEquals(List.of("600"), ga.findValuesAsText("popularity"));
    JsonNode details = json(send("PUT", HC + "gavDetails", "{\"gavDetails\":["
        + "{\"groupId\":\"org.example\",\"artifactId\":\"demo-lib\",\"version\":\"1.0\"},"
        + "{\"groupId\":\"org.example\",\"artifactId\":\"util-lib\",\"version\":\"2.0\"}]}")).path("gavDetails");
    assertEquals(List.of("120", "75"), details.findValuesAsText("popularity"));
    assertEquals(List.of("LIBERAL", "WEAKCOPYLEFT"), details.findValuesAsText("licenseCategoryId"));
  }

  @Test
  @Order(6)
  void enableForAllAddsOneCapabilityAndATaskPerProxy() throws Exception {
    // Enabling all without the EULA is 409 again because order 2 revoked it.
    assertEquals(409, send("POST", HC + "healthCheckStatus", null).statusCode());
    JsonNode list = json(send("POST", HC + "healthCheckStatus?eulaAccepted=true", null));
    assertTrue(list.path("configuredForNewRepositories").asBoolean());
    assertFalse(list.path("repositories").findValuesAsText("status").contains("disabled"));
    assertEquals("true", capability().context().properties().get("configuredForAll"));
    assertTrue(host.capabilities().getDescriptor(HealthCheckCapabilityDescriptor.TYPE).about()
        .contains("You have previously accepted these terms."));
    // A second capability of the same type is expected to be rejected while one exists.
    assertThrows(InvalidConfigurationException.class,
        () -> host.capabilities().add(HealthCheckCapabilityDescriptor.TYPE, true, null, Map.of()));
  }

  @Test
  @Order(7)
  void repositoryAddedWhileConfiguredForAllGetsATask() throws Exception {
    // getRepositories now yields only npm-later, which joins the running host and, being
    // configured for all, starts analyzing.
    config.getProperties().setProperty("repositories", "npm-later");
    host.repositories().add(config.getRepositories().get(0));
    assertEquals("analyzing", status("npm-later"));
  }

  @Test
  @Order(8)
  void removingTheCapabilityStopsNewRepositoriesAndDisablingAllStopsDetails() throws Exception {
    // Removing the capability turns off configuredForNewRepositories; with every repository then
    // disabled, gavDetails answers 412.
    host.capabilities().remove(capability().context().id());
    assertFalse(json(get(HC + "healthCheckStatus")).path("configuredForNewRepositories").asBoolean());
    for (String repository : List.of("maven-proxy", "npm-proxy", "docker-proxy", "npm-later")) {
      send("PUT", HC + "healthCheckStatus", "{\"id\":\"" + repository + "\",\"status\":\"disabled\"}");
    }
    assertEquals(412, send("PUT", HC + "gavDetails", "{\"gavDetails\":[]}").statusCode());
  }

  @Test
  @Order(9)
  void configurationFileIsReReadAndTheJmxBeanSetsTheScanRate() throws Exception {
    Path file = work.resolve("etc/healthcheck.properties");
    Files.writeString(file, Files.readString(file) + "scan.rate=7\n");
    // The modified time is pushed two seconds ahead so the file reads as newer than the host's
    // last read of it.
    file.toFile().setLastModified(System.currentTimeMillis() + 2000);
    assertEquals(7, JMX.getAttribute(CONFIGURATION, "ScanRate"));
    // Setting ScanRate through JMX is expected to be written back to the same file.
    JMX.setAttribute(CONFIGURATION, new Attribute("ScanRate", 3));
    assertTrue(Files.readString(file).contains("scan.rate=3"));
  }

  @Test
  @Order(10)
  void rhcAnswersComponentCallsAndASettingsChangeRebuildsItsClient() throws Exception {
    // A separate InsightServiceImpl on a spied HostHttp counts client builds: the three component
    // calls together create just one client.
    ConfigService configService = mock(ConfigService.class);
    when(configService.getInsightUrl()).thenReturn(rhcUrl);
    HostHttp http = spy(host.http());
    InsightServiceImpl insight = new InsightServiceImpl(configService,
        new UrlServiceImpl(configService, new HostLicenseService(rhcUrl)), new NexusIDService(host.node()), http);
    ComponentIdentifier demo = new ComponentIdentifier();
    demo.setFormat("maven");
    demo.setCoordinates(Map.of("groupId", "org.example", "artifactId", "demo-lib", "version", "1.0"));

    assertEquals("cc610e7b4adbfc4741d3e6125fcd7d52c7d25eef", insight.convertComponentDetails(
        insight.getComponentDetails("unknown-hash", demo)).getHash());
    assertEquals("1.1", insight.convertMostPopularVersions(insight.getMostPopularVersions(List.of(demo))).get(0)
        .getVersion());
    ArtifactInfo info = insight.convertArtifactInfos(insight.getByComponentIdentifiers(List.of(demo), true)).get(0);
    assertEquals(1, info.getLicenseThreatLevel());
    assertTrue(info.getAge() > 0);
    verify(http, times(1)).create();

    // The inspector runs on the bus's thread, so the loop polls up to 50 times at 100 ms; each
    // getNextRunDeltas call lets a dropped client be rebuilt, and its result is closed.
    host.events().register(new HealthCheckEventInspector(host.repositories(), configService,
        mock(HealthCheckTaskManager.class), insight));
    host.events().post(new GlobalRemoteConnectionSettingsChangedEvent(host.http()));
    // the inspector runs on the bus's own thread: once it has dropped the client, the next call builds a new one
    for (int i = 0; i < 50 && mockingDetails(http).getInvocations().stream()
        .filter(call -> call.getMethod().getName().equals("create")).count() < 2; i++) {
      Thread.sleep(100);
      insight.getNextRunDeltas("maven-proxy").close();
    }
    verify(http, times(2)).create();
  }

  @Test
  @Order(11)
  void uiContributionAndLogLevel() {
    assertTrue(new HealthCheckUiContributor().contribute(false).getDependencies().get(0)
        .contains(HealthCheckUiContributor.ARTIFACT_ID));
    LogConfigurationCustomizer.Configuration logs = mock(LogConfigurationCustomizer.Configuration.class);
    new HealthCheckLogConfigurationCustomizer().customize(logs);
    verify(logs).setLoggerLevel("com.telralix.nexus.plugins.healthcheck", LoggerLevel.DEFAULT);
  }

  /**
   * Finds the first capability reference holding a HealthCheckCapability and fails if there is
   * none, as after order 8's removal.
   */
  private static CapabilityReference capability() {
    return host.capabilities().getAll().stream().filter(r -> r.capability() instanceof HealthCheckCapability)
        .findFirst().orElseThrow();
  }

  private static String status(final String repository) throws Exception {
    return json(get(HC + "healthCheckStatus/" + repository)).path("status").asText();
  }

  /**
   * Asserts 200 first, with the body as the failure message, so callers only ever parse successful
   * answers.
   */
  private static JsonNode json(final HttpResponse<String> response) throws Exception {
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }

  private static HttpResponse<String> get(final String path) throws Exception {
    return send("GET", path, null, true);
  }

  private static HttpResponse<String> send(final String method, final String path, final String body)
      throws Exception
  {
    return send(method, path, body, true);
  }

  private static HttpResponse<String> send(final String method, final String path, final String body,
                                           final boolean admin) throws Exception
  {
    // Paths starting with "http", such as the stub URL or a redirect location, are used as given;
    // the rest get base prefixed. A null body sends no content.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path))
        .header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    // Basic credentials for the admin account; without them the host treats the caller as not an
    // admin.
    if (admin) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes()));
    }
    return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Opens port 0 to get an unused port number and closes the socket so the server can bind it.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
