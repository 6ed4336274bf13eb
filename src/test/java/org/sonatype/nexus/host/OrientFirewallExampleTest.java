package org.sonatype.nexus.host;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.sun.net.httpserver.HttpServer;
import com.telralix.iq.stub.IqStubServer;
import com.telralix.nexus.clm.internal.QuarantineStatusUtil;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import com.telralix.nexus.plugins.healthcheck.upgrade.ConfigDatabaseUpgrade_1_5;
import com.telralix.nexus.plugins.healthcheck.upgrade.HealthCheckUpgrade_1_1;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.orient.DatabaseInstance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example host in orient mode (example/host-orient.properties) with the IQ stand-in, both in-process: quarantine,
 * the transaction queue, the repository audit, the proprietary names task and the upgrades as a user runs them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OrientFirewallExampleTest
{
  private static final ObjectMapper JSON = new ObjectMapper();

  private final HttpClient http = HttpClient.newHttpClient();

  @TempDir
  static Path work;

  private HostConfig config;

  private int iqPort;

  private HttpServer iq;

  private Host host;

  @BeforeAll
  void start() throws Exception {
    System.setProperty("nexus.firewall.audit.batchSize", "2");
    System.setProperty("nexus.firewall.unquarantineUpdatePeriod", "1s");
    iqPort = freePort();
    iq = startIq();
    int port = freePort();
    config = HostConfig.load(Paths.get("example/host-orient.properties"));
    config.getProperties().setProperty("port", String.valueOf(port));
    config.getProperties().setProperty("baseUrl", "http://127.0.0.1:" + port);
    config.getProperties().setProperty("workDir", work.toString());
    config.getProperties().setProperty("iq.url", "http://127.0.0.1:" + iqPort);
    Files.createDirectories(work.resolve("iq"));
    Files.writeString(work.resolve("iq/firewall-tx-legacy.json"),
        "{\"transactionLog\":[{\"type\":\"ENABLE_REPOSITORY\"}]}");
    host = startHost();
  }

  @AfterAll
  void stop() {
    host.stop();
    iq.stop(0);
    System.clearProperty("nexus.firewall.audit.batchSize");
    System.clearProperty("nexus.firewall.unquarantineUpdatePeriod");
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private HttpServer startIq() throws Exception {
    return new IqStubServer("admin", "admin123",
        JSON.readValue(new File("example/iq-policy.json"), IqStubServer.Policy.class)).start(iqPort);
  }

  private Host startHost() throws Exception {
    // ExampleHost is in the unnamed package, which cannot be imported
    Host started = (Host) Class.forName("ExampleHost").getMethod("create", HostConfig.class).invoke(null, config);
    started.start();
    return started;
  }

  private HttpResponse<String> send(final String method, final String url) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody())
        .header("Authorization", "Basic YWRtaW46YWRtaW4xMjM=").build(), HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> get(final String path) throws Exception {
    return send("GET", config.getBaseUrl() + "/repository/" + path);
  }

  /** IQ's state of the repository once the condition holds (waits up to 10 s). */
  private JsonNode iqState(final String repository, final Predicate<JsonNode> condition) throws Exception {
    JsonNode state = null;
    for (int i = 0; i < 100 && (state == null || !condition.test(state)); i++) {
      Thread.sleep(100);
      HttpResponse<String> response = send("GET",
          "http://127.0.0.1:" + iqPort + "/admin/state?repository=" + repository);
      state = response.statusCode() == 200 ? JSON.readTree(response.body()) : null;
    }
    return state;
  }

  @Test
  void quarantineWaitsForTheEvaluationAndTheRelease() throws Exception {
    // assets created within the clock buffer after quarantine was enabled are not quarantinable
    Thread.sleep(QuarantineStatusUtil.CLOCK_SYNCHRONIZATION_BUFFER_MILLIS);
    assertEquals(200, get("maven-proxy/org/example/demo-lib/1.0/demo-lib-1.0.jar").statusCode());
    String bad = "org/example/bad-lib/1.0/bad-lib-1.0.jar";
    HttpResponse<String> denied = get("maven-proxy/" + bad);
    assertEquals(403, denied.statusCode());
    assertTrue(denied.body().contains("Requested item is quarantined"));

    assertEquals(200, send("POST", "http://127.0.0.1:" + iqPort + "/admin/release?repository=maven-proxy&pathname="
        + bad).statusCode());
    Thread.sleep(1100);
    assertEquals(200, get("maven-proxy/" + bad).statusCode());
  }

  @Test
  void auditsTheHostedAssetsInBatchesAndClearsTheTimestamp() throws Exception {
    JsonNode state = iqState("maven-hosted", node -> node.get("audited").size() == 3);
    List<Integer> batches = new ArrayList<>();
    state.get("auditBatchSizes").forEach(size -> batches.add(size.asInt()));
    batches.sort(null);
    assertEquals(List.of(1, 2), batches);
    assertEquals(3, state.get("audited").size());
    NestedAttributesMap firewall = host.repositories().get("maven-hosted").getConfiguration().attributes("firewall");
    for (int i = 0; i < 50 && firewall.contains("auditTimestamp"); i++) {
      Thread.sleep(100);
    }
    assertNull(firewall.get("auditTimestamp"));
  }

  @Test
  void queuesTheRemovalOfADeletedAsset() throws Exception {
    String pom = "org/example/internal-lib/1.0/internal-lib-1.0.pom";
    iqState("maven-hosted", node -> node.get("audited").size() == 3);
    assertTrue(host.repositories().get("maven-hosted").storage().delete(pom));
    assertEquals("[\"" + pom + "\"]",
        iqState("maven-hosted", node -> node.get("removed").size() > 0).get("removed").toString());
  }

  @Test
  void sendsTheNamespacesAndTheNamesOfComponentsWithoutAGroup() throws Exception {
    for (String repository : List.of("maven-hosted", "npm-hosted")) {
      assertEquals(200, send("POST", config.getBaseUrl() + "/service/rest/tasks/run?type="
          + Host.PROPRIETARY_NAMES_TASK + "&repository=" + repository).statusCode());
    }
    assertEquals("[\"com.acme\",\"org.example\"]",
        iqState("maven-hosted", node -> true).get("proprietaryNamespaces").toString());
    JsonNode npm = iqState("npm-hosted", node -> true);
    assertEquals("[\"internal-pkg\"]", npm.get("proprietaryNames").toString());
    assertEquals("[\"@acme\"]", npm.get("proprietaryNamespaces").toString());
  }

  @Test
  void migratesTheBacklogDropsTheClassesAndResetsTheQuarantineTimestamp() throws Exception {
    DatabaseInstance database = new DatabaseInstance("memory:upgrades");
    new ConfigDatabaseUpgrade_1_5(() -> database, host.directories()).apply();
    try (ODatabaseDocumentTx db = database.connect()) {
      List<ODocument> rows = db.query(new OSQLSynchQuery<ODocument>("SELECT FROM firewall_transaction"));
      assertEquals(List.of("legacy", 1L, "ENABLE_REPOSITORY"), List.of(rows.get(0).field("repository_name"),
          rows.get(0).field("sequence_number"), rows.get(0).field("request_type")));
      assertEquals(1, rows.size());
      List<ODocument> sequences = db.query(new OSQLSynchQuery<ODocument>("SELECT FROM firewall_transaction_sequence"));
      ODocument sequence = sequences.get(0);
      assertEquals(List.of("legacy", 2L), List.of(sequence.field("name"), sequence.field("value")));
    }
    new HealthCheckUpgrade_1_1(() -> database).apply();
    try (ODatabaseDocumentTx db = database.connect()) {
      assertFalse(db.getMetadata().getSchema().existsClass("firewall_transaction"));
      assertFalse(db.getMetadata().getSchema().existsClass("firewall_transaction_sequence"));
    }

    RepositoryAttributeStorage attributes = new RepositoryAttributeStorage(host.repositories());
    long enabled = attributes.getQuarantineEnabledTime("maven-proxy");
    attributes.setQuarantineLastUpdateTimestamp("maven-proxy", enabled + 60_000);
    assertEquals(200, send("POST", config.getBaseUrl()
        + "/service/rest/tasks/run?type=firewall.quarantine.timestamp.reset").statusCode());
    assertEquals(enabled, attributes.getQuarantineLastUpdateTimestamp("maven-proxy"));
  }

  /**
   * The transaction queue at restarts, last (it restarts the host): a capability removed from the config while IQ is
   * down is disabled in IQ at the next start, its stored transactions retried although no capability is left for it.
   */
  @Test
  @Order(Integer.MAX_VALUE)
  void enablesAtStartAndDisablesARemovedCapabilityAtTheNextStarts() throws Exception {
    JsonNode proxy = iqState("maven-proxy", node -> node.get("quarantine").asBoolean());
    assertEquals("true", proxy.get("enabled").toString());
    assertEquals("true", proxy.get("quarantine").toString());
    assertEquals("true", iqState("maven-hosted", node -> node.get("enabled").asBoolean()).get("enabled").toString());

    host.stop();
    iq.stop(0);
    config.getProperties().setProperty("firewall.audit", "maven-proxy:quarantine");
    host = startHost();
    host.stop();
    iq = startIq();
    host = startHost();
    assertEquals("false", iqState("maven-hosted", node -> !node.get("enabled").asBoolean()).get("enabled").toString());
    assertEquals(Map.of(), host.repositories().get("maven-hosted").getConfiguration().attributes("firewall").backing());
  }
}
