/*
 * End-to-end tests of the firewall in content mode. One host and one IQ stub server are started
 * once for the whole class and reached over real HTTP. Each test checks what a client sees (status
 * code, body, problem JSON) and what the IQ stub recorded, read back from its admin state
 * endpoint. Repositories, cached content and the stub's counters carry over from one test to the
 * next. The method orderer is there only to run the host-replacing test last.
 */
package com.telralix.nexus.clm.internal.datastore;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telralix.iq.stub.IqStubServer;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.ClmConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.host.Host;
import org.sonatype.nexus.host.HostConfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The firewall in content mode (IQ connection, quarantine, audit, release, docker manifests, ignore patterns): the
 * example host (FirewallContributedHandler in the view chain) against the IQ stand-in with the example's policy, both
 * in-process on free ports.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirewallContentModeTest
{
  /**
   * One shared mapper and one HTTP client serve every test and helper.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  private static final HttpClient HTTP = HttpClient.newHttpClient();

  /**
   * A pathname that the example policy denies. The quarantine test and the custom message test
   * both request it.
   */
  private static final String BAD_JAR = "org/example/bad-lib/1.0/bad-lib-1.0.jar";

  @TempDir
  static Path work;

  static HttpServer iqServer;

  static String iqUrl;

  static Host host;

  static String base;

  static ClmConnector clmConnector;

  @BeforeAll
  static void start() throws Exception {
    IqStubServer.Policy policy = JSON.readValue(Paths.get("example/iq-policy.json").toFile(), IqStubServer.Policy.class);
    // Adds a maven2 deny rule for util-lib on top of the example policy, so servesAJarReleasedAtIq
    // has a denied jar it can release.
    IqStubServer.Rule releasable = new IqStubServer.Rule();
    releasable.format = "maven2";
    releasable.pathname = "org/example/util-lib/.*";
    policy.deny.add(releasable);
    // Port 0 lets the system pick a free port, and the real port is read back from the server's
    // address to build iqUrl.
    iqServer = new IqStubServer("admin", "admin123", policy).start(0);
    iqUrl = "http://127.0.0.1:" + iqServer.getAddress().getPort();

    int port = freePort();
    base = "http://127.0.0.1:" + port + "/repository/";
    host = startHost(port, "http://127.0.0.1:" + port, work);
    // The connector is built on the running host's own services, so its setConfiguration calls
    // below change the IQ connection that the host uses.
    clmConnector = new ClmConnector(host.capabilities(), host.http(), host.applicationConfiguration(), host.secrets(),
        List.of());
    // only assets whose blob is created a second or more after quarantine was enabled are quarantinable
    Thread.sleep(1100);
  }

  @AfterAll
  static void stop() {
    host.stop();
    iqServer.stop(0);
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Overrides port, base URL, work directory, mode, IQ URL and audit list in the loaded example
   * properties. In the audit list a ":quarantine" suffix marks maven-proxy and docker-proxy for
   * quarantine, while npm-proxy is only audited, which the npm test relies on.
   */
  private static Host startHost(final int port, final String baseUrl, final Path workDir) throws Exception {
    HostConfig config = HostConfig.load(Paths.get("example/host.properties"));
    Map.of("port", String.valueOf(port), "baseUrl", baseUrl, "workDir", workDir.toString(), "mode", "content",
        "iq.url", iqUrl, "firewall.audit", "maven-proxy:quarantine,npm-proxy,docker-proxy:quarantine",
        "healthcheck.enabled", "false").forEach(config.getProperties()::setProperty);
    // Set only around create, so the host has to read it while it is being created. The finally
    // block clears it even if creation throws, so later code never sees it.
    System.setProperty("nexus.firewall.unquarantineUpdatePeriod", "0s");
    Host started;
    try {
      // ExampleHost is loaded by name and its static create(HostConfig) is called by reflection,
      // so this class compiles without a reference to it.
      started = (Host) Class.forName("ExampleHost").getMethod("create", HostConfig.class).invoke(null, config);
    }
    finally {
      System.clearProperty("nexus.firewall.unquarantineUpdatePeriod");
    }
    started.start();
    return started;
  }

  @Test
  void quarantinesTheDeniedJarAfterOneEvaluation() throws Exception {
    HttpResponse<String> allowed = get("maven-proxy/org/example/demo-lib/1.0/demo-lib-1.0.jar");
    assertEquals(200, allowed.statusCode());
    assertArrayEquals(Files.readAllBytes(Paths.get("example/remote/maven2/org/example/demo-lib/1.0/demo-lib-1.0.jar")),
        allowed.body().getBytes(StandardCharsets.ISO_8859_1));

    // Requested twice, and both answers must be a 403 with problem JSON. IQ still counts one
    // evaluation, so the second answer needs no new one.
    for (int i = 0; i < 2; i++) {
      HttpResponse<String> denied = get("maven-proxy/" + BAD_JAR);
      assertEquals(403, denied.statusCode());
      assertEquals("application/problem+json", denied.headers().firstValue("Content-Type").orElse(null));
      JsonNode body = JSON.readTree(denied.body());
      assertEquals(403, body.get("status").asInt());
      // The detail must announce the quarantine and link to IQ's result page for this repository,
      // with the pathname URL-encoded (slashes as %2F).
      assertTrue(body.get("detail").asText().matches("-+>>> Requested item is quarantined -+>>> FOR DETAILS SEE -+>>> "
          + iqUrl + "/ui/links/repository/maven-proxy/result\\?pathname=org%2Fexample%2Fbad-lib.* <<<-+"),
          body.get("detail").asText());
    }
    assertEquals(1, iqState("maven-proxy").get("evaluated").get(BAD_JAR).asInt());
  }

  @Test
  void auditsANewNpmPackageOnceAndServesIt() throws Exception {
    // Fetched twice and served both times. npm-proxy is audited but not quarantined, so IQ records
    // one audit and no evaluation.
    assertEquals(200, get("npm-proxy/bad-pkg/-/bad-pkg-1.0.0.tgz").statusCode());
    assertEquals(200, get("npm-proxy/bad-pkg/-/bad-pkg-1.0.0.tgz").statusCode());
    JsonNode state = iqState("npm-proxy");
    assertEquals(1, state.get("audited").get("bad-pkg/-/bad-pkg-1.0.0.tgz").asInt());
    assertTrue(state.get("evaluated").isEmpty());
  }

  @Test
  void servesAJarReleasedAtIq() throws Exception {
    String jar = "org/example/util-lib/2.0/util-lib-2.0.jar";
    // First denied by the util-lib rule added in start(). After the release through the stub's
    // admin endpoint, the same jar is served.
    assertEquals(403, get("maven-proxy/" + jar).statusCode());
    assertEquals(200, release("maven-proxy", jar).statusCode());
    assertEquals(200, get("maven-proxy/" + jar).statusCode());
  }

  @Test
  void blocksADeniedDockerImageWithItsContainerReportUntilIqReleasesIt() throws Exception {
    // Docker quarantine is decided on the manifest request. The body links to the container report
    // by the scan id that IQ recorded under the image name.
    HttpResponse<String> denied = get("docker-proxy/v2/bad-image/manifests/latest");
    assertEquals(403, denied.statusCode());
    String image = "http://127.0.0.1:5000/library/bad-image:latest";
    String scanId = iqState("docker-proxy").get("containerScans").get(image).asText();
    assertTrue(denied.body().contains(iqUrl + "/ui/links/malware-defense/containerReport/container-bad-image/report/"
        + scanId + " <<<"), denied.body());
    // The good image is served at the same time, so the block applies to one image only.
    assertEquals(200, get("docker-proxy/v2/good-image/manifests/latest").statusCode());

    assertEquals(200, release("docker-proxy", image).statusCode());
    assertEquals(200, get("docker-proxy/v2/bad-image/manifests/latest").statusCode());
  }

  /**
   * Last: it replaces the host with one that has no base URL (the stand-in's databases allow one host at a time).
   */
  @Test
  @Order(Integer.MAX_VALUE)
  void answers409ForADockerManifestWithoutABaseUrl() throws Exception {
    // Replaces the shared host, which is why this test has the highest @Order and runs after the
    // rest. The new port and its own work directory keep it apart from the first host's data.
    host.stop();
    int port = freePort();
    base = "http://127.0.0.1:" + port + "/repository/";
    host = startHost(port, "", work.resolve("no-base-url"));
    // The same wait as in start(), this time counted from the new host's quarantine enable time.
    Thread.sleep(1100);
    // Without a base URL the manifest request gets 409, even for the good image.
    assertEquals(409, get("docker-proxy/v2/good-image/manifests/latest").statusCode());
  }

  @Test
  void neitherEvaluatesNorBlocksAnIgnoredFile() throws Exception {
    // A .sha1 checksum matches the ignore patterns, so it is served and never sent to IQ.
    assertEquals(200, get("maven-proxy/org/example/demo-lib/1.0/demo-lib-1.0.jar.sha1").statusCode());
    JsonNode evaluated = iqState("maven-proxy").get("evaluated");
    assertFalse(evaluated.has("org/example/demo-lib/1.0/demo-lib-1.0.jar.sha1"), evaluated.toString());
  }

  @Test
  void connectsWithTheConfiguredCredentialsAndProperties() throws Exception {
    // A snapshot of the working configuration. The finally block puts it back, so later tests get
    // the real connection.
    Map<String, String> good = clmConnector.getConfiguration().asMap();
    String jar = "maven-proxy/org/example/demo-lib/1.1/demo-lib-1.1.jar";
    try {
      configure(good, Map.of("password", "wrong"));
      HttpResponse<String> refused = get(jar);
      // With the wrong password IQ answers 401. The firewall then answers 504, with a body naming
      // the failed quarantine status lookup and the 401.
      assertEquals(504, refused.statusCode());
      assertTrue(refused.body().startsWith("Can't obtain the quarantine status") && refused.body().contains("401"),
          refused.body());
      configure(good, Map.of("authenticationType", "PKI"));
      // Switching to PKI authentication also fails to get a status, so the answer is 504 again.
      assertEquals(504, get(jar).statusCode());
      configure(good, Map.of("password", "wrong", "properties", "failOpenModeEnabled=true"));
      // failOpenModeEnabled in the properties text lets the same 401 failure through, and the jar
      // is served.
      assertEquals(200, get(jar).statusCode());

      // customQuarantineMessage goes in front of the standard quarantine text in the problem
      // detail.
      configure(good, Map.of("properties", "customQuarantineMessage=Ask the security team"));
      HttpResponse<String> denied = get("maven-proxy/" + BAD_JAR);
      assertEquals(403, denied.statusCode());
      assertTrue(JSON.readTree(denied.body()).get("detail").asText()
          .startsWith("Ask the security team -------------------->>> Requested item is quarantined"), denied.body());
    }
    finally {
      clmConnector.setConfiguration(new ClmConfiguration(good));
    }
  }

  /**
   * Each call starts from the working map, so changes never pile up across calls.
   */
  private static void configure(final Map<String, String> good, final Map<String, String> changes) throws Exception {
    Map<String, String> properties = new HashMap<>(good);
    properties.putAll(changes);
    clmConnector.setConfiguration(new ClmConfiguration(properties));
  }

  /**
   * Bodies are read as ISO-8859-1, so each byte maps to one char and getBytes(ISO_8859_1) returns
   * the exact bytes. The jar comparison needs this.
   */
  private static HttpResponse<String> get(final String path) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
        HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
  }

  private static HttpResponse<String> release(final String repository, final String pathname) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(iqUrl + "/admin/release?repository=" + repository
            + "&pathname=" + pathname)).header("Authorization", basic()).POST(HttpRequest.BodyPublishers.noBody())
        .build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The IQ stub's admin state for one repository: a JSON object with counters per path under
   * evaluated and audited, and the container scan ids under containerScans.
   */
  private static JsonNode iqState(final String repository) throws Exception {
    return JSON.readTree(HTTP.send(HttpRequest.newBuilder(URI.create(iqUrl + "/admin/state?repository=" + repository))
        .header("Authorization", basic()).build(), HttpResponse.BodyHandlers.ofString()).body());
  }

  /**
   * Basic authentication with the admin user and password the stub was started with.
   */
  private static String basic() {
    return "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes());
  }
}
