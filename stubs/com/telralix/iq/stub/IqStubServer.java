// Stand-in for the policy server (IQ): a small HTTP server that answers the firewall calls of the repository manager
// and the CLI container evaluation, deciding from a policy file.
package com.telralix.iq.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: {@code IqStubServer [--port 8070] [--user admin] [--password admin123] [--policy example/iq-policy.json]}.
 * Listens on 127.0.0.1 only. Every call needs HTTP basic auth with the given user; otherwise it answers 401 with
 * {@code WWW-Authenticate: Basic realm="iq"} and logs it. It serves the calls of the client stand-ins
 * ({@code com.telralix.insight.rm.rest.RestClient}, {@code com.telralix.insight.scan.cli.DefaultPolicyEvaluator}; the
 * protocol is documented there), these admin calls:
 * <pre>
 * POST /admin/release?repository=R&amp;pathname=P   releases a quarantined component (or a container image whose
 *                                                 key ends with "/P"); 404 when nothing matches
 * GET  /admin/state?repository=R                  the repository's state as JSON; 404 for an unknown repository
 * </pre>
 * <p>
 * The policy file: {@code {"deny": [{"format": "maven2", "pathname": "<regex over the whole path>"},
 * {"sha1": "<hex>"}], "ignorePatterns": {"maven2": ["<regex>"]}}}. A rule without format applies to every format.
 * Container targets ({@code sonatypeFirewallContainer:<registry URL>/<image>:<tag>}) are matched, without the prefix,
 * by the rules of format "docker".
 */
public class IqStubServer
{
  private static final String CONTAINER_TARGET_PREFIX = "sonatypeFirewallContainer:";

  private static final ObjectMapper JSON = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .enable(SerializationFeature.INDENT_OUTPUT);

  public static class Policy
  {
    public List<Rule> deny = new ArrayList<>();

    public Map<String, List<String>> ignorePatterns = new LinkedHashMap<>();
  }

  public static class Rule
  {
    public String format;

    public String pathname;

    public String sha1;

    boolean matches(final String format, final String pathname, final String hash) {
      if (this.format != null && !this.format.equals(format)) {
        return false;
      }
      if (sha1 != null) {
        return sha1.equalsIgnoreCase(hash);
      }
      return this.pathname != null && pathname != null && Pattern.matches(this.pathname, pathname);
    }

    @Override
    public String toString() {
      return (format != null ? format + " " : "") + (sha1 != null ? "sha1 " + sha1 : "pathname matches " + pathname);
    }
  }

  /** What the server knows about one repository; printed as JSON by /admin/state. */
  public static class RepoState
  {
    public boolean enabled;

    public boolean quarantine;

    /** Times each pathname was sent to .../components/audit. */
    public Map<String, Integer> audited = new LinkedHashMap<>();

    /** Number of components of each audit request, in order. */
    public List<Integer> auditBatchSizes = new ArrayList<>();

    /** Times each pathname (or container key) was sent for a quarantine decision. */
    public Map<String, Integer> evaluated = new LinkedHashMap<>();

    /** Quarantined pathnames (or container keys) and the deny rule that matched. */
    public Map<String, String> quarantined = new LinkedHashMap<>();

    /** Released pathnames (or container keys) and their release time (epoch millis). */
    public Map<String, Long> released = new LinkedHashMap<>();

    public List<String> removed = new ArrayList<>();

    /** Container keys (target without prefix) and their last scan id. */
    public Map<String, String> containerScans = new LinkedHashMap<>();

    public TreeSet<String> proprietaryNames = new TreeSet<>();

    public TreeSet<String> proprietaryNamespaces = new TreeSet<>();
  }

  private final String user;

  private final String password;

  private final Policy policy;

  private final Map<String, RepoState> repositories = new LinkedHashMap<>();

  public IqStubServer(final String user, final String password, final Policy policy) {
    this.user = user;
    this.password = password;
    this.policy = policy;
  }

  public static void main(final String[] args) throws Exception {
    Map<String, String> options = new HashMap<>(Map.of("--port", "8070", "--user", "admin", "--password", "admin123",
        "--policy", "example/iq-policy.json"));
    for (int i = 0; i < args.length; i += 2) {
      if (!options.containsKey(args[i]) || i + 1 >= args.length) {
        System.err.println("Usage: IqStubServer [--port 8070] [--user admin] [--password admin123]"
            + " [--policy example/iq-policy.json]");
        System.exit(2);
      }
      options.put(args[i], args[i + 1]);
    }
    Policy policy = JSON.readValue(new File(options.get("--policy")), Policy.class);
    IqStubServer iq = new IqStubServer(options.get("--user"), options.get("--password"), policy);
    int port = Integer.parseInt(options.get("--port"));
    iq.start(port);
    System.out.println("IQ stand-in listening on http://127.0.0.1:" + port + "/ with policy " + options.get("--policy")
        + " (" + policy.deny.size() + " deny rules)");
  }

  /** Serves this stand-in on 127.0.0.1 at the port (0: a free one); stop the returned server to stop it. */
  public HttpServer start(final int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  private void handle(final HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getRawPath();
    try {
      String authFailure = checkAuth(exchange);
      if (authFailure != null) {
        System.out.println("401 " + method + " " + path + ": " + authFailure);
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"iq\"");
        send(exchange, 401, "text/plain", "Unauthorized");
        return;
      }
      int status;
      synchronized (this) {
        status = route(exchange, method, path);
      }
      System.out.println(status + " " + method + " " + exchange.getRequestURI());
    }
    catch (JsonProcessingException | IllegalArgumentException e) {
      System.out.println("400 " + method + " " + exchange.getRequestURI() + ": " + e.getMessage());
      send(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
    }
    catch (RuntimeException e) {
      e.printStackTrace(System.out);
      send(exchange, 500, "text/plain", "Error: " + e);
    }
    finally {
      exchange.close();
    }
  }

  /** Null when the request carries the right basic credentials, else the reason. */
  private String checkAuth(final HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
      return "no credentials (challenge sent)";
    }
    String credentials;
    try {
      credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e) {
      return "malformed credentials";
    }
    if (!credentials.equals(user + ":" + password)) {
      return "wrong credentials for user '" + credentials.split(":", 2)[0] + "'";
    }
    return null;
  }

  /** Serves one authenticated request and returns its status. */
  private int route(final HttpExchange exchange, final String method, final String rawPath) throws IOException {
    String[] segments = rawPath.replaceAll("^/+|/+$", "").split("/");
    for (int i = 0; i < segments.length; i++) {
      segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
    }
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    String joined = String.join("/", segments);

    if (segments.length > 4 && joined.startsWith("rest/firewall/repositories/")) {
      String repo = segments[3];
      String call = method + " " + String.join("/", List.of(segments).subList(4, segments.length));
      return repositoryCall(exchange, repositories.computeIfAbsent(repo, r -> new RepoState()), repo, call, query);
    }
    switch (method + " " + joined) {
      case "GET rest/firewall/ignorePatterns":
        return json(exchange, 200, policy.ignorePatterns);
      case "POST rest/firewall/containers/evaluate":
        return evaluateContainer(exchange, JSON.readTree(exchange.getRequestBody()));
      case "POST admin/release":
        return release(exchange, required(query, "repository"), required(query, "pathname"));
      case "GET admin/state":
        RepoState state = repositories.get(required(query, "repository"));
        return state != null ? json(exchange, 200, state)
            : send(exchange, 404, "text/plain", "Unknown repository " + query.get("repository"));
      default:
        return send(exchange, 404, "text/plain", "Not found: " + method + " " + rawPath);
    }
  }

  private int repositoryCall(
      final HttpExchange exchange,
      final RepoState state,
      final String repo,
      final String call,
      final Map<String, String> query) throws IOException
  {
    switch (call) {
      case "PUT enabled":
        state.enabled = JSON.readTree(exchange.getRequestBody()).path("enabled").asBoolean();
        return send(exchange, 204, null, null);
      case "PUT quarantine":
        state.quarantine = JSON.readTree(exchange.getRequestBody()).path("quarantine").asBoolean();
        return send(exchange, 204, null, null);
      case "POST components/audit":
        return evaluate(exchange, state, JSON.readTree(exchange.getRequestBody()), false);
      case "POST components/quarantine":
        return evaluate(exchange, state, JSON.readTree(exchange.getRequestBody()), true);
      case "DELETE components":
        String pathname = required(query, "pathname");
        state.quarantined.remove(pathname);
        state.removed.add(pathname);
        return send(exchange, 204, null, null);
      case "GET summary":
        return json(exchange, 200, Map.of("reportUrl", "ui/links/repository/" + encode(repo) + "/report"));
      case "GET components/report":
        Map<String, String> report = new HashMap<>();
        String reported = required(query, "pathname");
        report.put("reportUrl", state.quarantined.containsKey(reported)
            ? "ui/links/repository/" + encode(repo) + "/result?pathname=" + encode(reported) : null);
        return json(exchange, 200, report);
      case "GET components/unquarantined":
        long since = Long.parseLong(required(query, "since"));
        List<String> pathnames = new ArrayList<>();
        state.released.forEach((p, time) -> {
          if (time >= since && !state.containerScans.containsKey(p)) {
            pathnames.add(p);
          }
        });
        return json(exchange, 200, Map.of("pathnames", pathnames));
      case "POST proprietaryNames":
        JsonNode names = JSON.readTree(exchange.getRequestBody());
        names.path("names").forEach(n -> state.proprietaryNames.add(n.asText()));
        names.path("namespaces").forEach(n -> state.proprietaryNamespaces.add(n.asText()));
        return send(exchange, 204, null, null);
      default:
        return send(exchange, 404, "text/plain", "Not found: " + call);
    }
  }

  /**
   * One result per component, in order. An audit never quarantines; a quarantine request quarantines a denied,
   * unreleased component when the repository has quarantine on.
   */
  private int evaluate(final HttpExchange exchange, final RepoState state, final JsonNode request,
                       final boolean withQuarantine) throws IOException
  {
    List<Map<String, Object>> results = new ArrayList<>();
    if (!withQuarantine) {
      state.auditBatchSizes.add(request.path("components").size());
    }
    for (JsonNode component : request.path("components")) {
      String pathname = component.path("pathname").asText();
      (withQuarantine ? state.evaluated : state.audited).merge(pathname, 1, Integer::sum);
      String rule = denyingRule(component.path("format").asText(), pathname, component.path("hash").asText(null));
      boolean quarantine = withQuarantine && state.quarantine && rule != null && !state.released.containsKey(pathname);
      if (quarantine) {
        state.quarantined.put(pathname, rule);
      }
      results.add(Map.of("quarantine", quarantine));
    }
    return json(exchange, 200, Map.of("componentEvalResults", results));
  }

  private int evaluateContainer(final HttpExchange exchange, final JsonNode request) throws IOException {
    String target = request.path("target").asText();
    String key = target.startsWith(CONTAINER_TARGET_PREFIX) ? target.substring(CONTAINER_TARGET_PREFIX.length())
        : target;
    String repo = request.path("repositoryId").asText("");
    RepoState state = repositories.computeIfAbsent(repo, r -> new RepoState());
    String rule = denyingRule("docker", key, null);
    boolean fail = rule != null && !state.released.containsKey(key);
    state.evaluated.merge(key, 1, Integer::sum);
    if (fail) {
      state.quarantined.put(key, rule);
    }
    // The image name without registry and tag, e.g. "bad-image" for http://host/library/bad-image:1.0.
    String image = key.substring(key.lastIndexOf('/') + 1).replaceAll(":[^:]*$", "");
    String applicationId = "container-" + image.replaceAll("[^A-Za-z0-9._-]", "-");
    String scanId = UUID.randomUUID().toString().replace("-", "");
    state.containerScans.put(key, scanId);

    Map<String, String> answer = new LinkedHashMap<>();
    answer.put("policyAction", fail ? "FAIL" : "NONE");
    answer.put("scanId", scanId);
    answer.put("applicationId", applicationId);
    return json(exchange, 200, answer);
  }

  private int release(final HttpExchange exchange, final String repo, final String pathname) throws IOException {
    RepoState state = repositories.get(repo);
    List<String> keys = new ArrayList<>();
    if (state != null) {
      for (String key : state.quarantined.keySet()) {
        if (key.equals(pathname) || (state.containerScans.containsKey(key) && key.endsWith("/" + pathname))) {
          keys.add(key);
        }
      }
    }
    if (keys.isEmpty()) {
      return send(exchange, 404, "text/plain", "Not quarantined in " + repo + ": " + pathname);
    }
    long now = System.currentTimeMillis();
    for (String key : keys) {
      state.quarantined.remove(key);
      state.released.put(key, now);
    }
    return json(exchange, 200, Map.of("released", keys, "time", now));
  }

  /** The deny rule matching the component, or null when it is allowed. */
  private String denyingRule(final String format, final String pathname, final String hash) {
    for (Rule rule : policy.deny) {
      if (rule.matches(format, pathname, hash)) {
        return rule.toString();
      }
    }
    return null;
  }

  private static Map<String, String> query(final String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  private static String required(final Map<String, String> query, final String name) {
    String value = query.get(name);
    if (value == null || value.isEmpty()) {
      throw new IllegalArgumentException("missing query parameter " + name);
    }
    return value;
  }

  private static String encode(final String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static int json(final HttpExchange exchange, final int status, final Object body) throws IOException {
    return send(exchange, status, "application/json; charset=UTF-8", JSON.writeValueAsString(body));
  }

  private static int send(final HttpExchange exchange, final int status, final String contentType, final String body)
      throws IOException
  {
    if (body == null) {
      exchange.sendResponseHeaders(status, -1);
      return status;
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
    return status;
  }
}
