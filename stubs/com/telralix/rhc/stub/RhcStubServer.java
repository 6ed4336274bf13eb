// Stand-in for the repository health check (RHC) data service: a small HTTP server that takes the health check scans,
// answers their report bundles, and the extras and component calls, all from a data file of components.
package com.telralix.rhc.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Usage: {@code RhcStubServer [port (8090)] [data file (example/rhc-data.json)]}; scans are due once a day.
 * Listens on 127.0.0.1 only. The data file holds {@code {"components": [...]}}, each component with format (maven2 or
 * npm), groupId/artifactId/version/extension (maven2) or name/version (npm), sha1, popularity, createTime (millis),
 * licenseCategory, licenseName and securityAlerts ({id, severity critical|severe|moderate, score, summary}).
 */
public class RhcStubServer
{
  private static final ObjectMapper JSON = new ObjectMapper();

  private final List<JsonNode> components = new ArrayList<>();

  private final long scanIntervalSeconds;

  /** Uploaded scans per repository name. */
  private final Map<String, RepoState> repos = new ConcurrentHashMap<>();

  static class RepoState
  {
    String nexusId;

    String format;

    long uploadedAt;

    long nextUploadAt;

    final List<Map<String, String>> items = new ArrayList<>();
  }

  public RhcStubServer(final File dataFile, final long scanIntervalSeconds) throws IOException {
    JSON.readTree(dataFile).path("components").forEach(components::add);
    this.scanIntervalSeconds = scanIntervalSeconds;
  }

  public static void main(final String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
    File data = new File(args.length > 1 ? args[1] : "example/rhc-data.json");
    RhcStubServer rhc = new RhcStubServer(data, 86400);
    rhc.start(port);
    System.out.println("RHC stand-in listening on http://127.0.0.1:" + port + "/ with " + rhc.components.size()
        + " components from " + data);
  }

  /**
   * Serves this stand-in on 127.0.0.1 at the port; stop the returned server to end it.
   */
  public HttpServer start(final int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
    return server;
  }

  private void handle(final HttpExchange ex) throws IOException {
    try {
      String raw = ex.getRequestURI().getRawPath();
      String method = ex.getRequestMethod();
      Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
      if (raw.equals("/admin/state") && method.equals("GET")) {
        send(ex, 200, "application/json", JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(state()));
        return;
      }
      int at = raw.indexOf("/rest/rhc/");
      List<String> seg = new ArrayList<>();
      if (at >= 0) {
        for (String s : raw.substring(at + "/rest/rhc/".length()).split("/")) {
          seg.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
        }
      }
      String call = seg.size() >= 2 ? seg.get(0) + "/" + seg.get(1) : "";
      if (call.startsWith("scan/") && seg.size() == 3) {
        scan(ex, method, seg.get(1), seg.get(2));
      }
      else if (call.startsWith("report/") && seg.size() == 3 && method.equals("GET")) {
        report(ex, seg.get(2));
      }
      else if (call.equals("extras/galist") && method.equals("POST")) {
        sendJson(ex, gaExtras(readJson(ex)));
      }
      else if (call.equals("extras/gav") && method.equals("POST")) {
        sendJson(ex, gavExtras(readJson(ex), "true".equals(query.get("alerts"))));
      }
      else if (call.equals("extras/componentDetails") && seg.size() == 4 && method.equals("GET")) {
        String identifier = query.get("componentIdentifier");
        JsonNode c = find(seg.get(3), identifier == null ? null : JSON.readTree(identifier));
        if (c == null) {
          send(ex, 404, "text/plain", "No such component".getBytes(StandardCharsets.UTF_8));
        }
        else {
          sendJson(ex, componentDetails(c));
        }
      }
      else if (call.equals("extras/mostPopularVersions") && method.equals("POST")) {
        sendJson(ex, mostPopularVersions(readJson(ex)));
      }
      else if (call.equals("extras/componentIdentifiers") && method.equals("POST")) {
        sendJson(ex, artifactInfos(readJson(ex), "true".equals(query.get("includeViolations"))));
      }
      else {
        send(ex, 404, "text/plain", ("Not found: " + method + " " + raw).getBytes(StandardCharsets.UTF_8));
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  // ---- scans and reports ----

  private void scan(final HttpExchange ex, final String method, final String nexusId, final String repo)
      throws Exception
  {
    long now = System.currentTimeMillis();
    ObjectNode timing = JSON.createObjectNode();
    RepoState st = repos.get(repo);
    if (method.equals("PUT")) {
      st = parseScan(ex.getRequestBody());
      st.nexusId = nexusId;
      st.uploadedAt = now;
      st.nextUploadAt = now + scanIntervalSeconds * 1000;
      repos.put(repo, st);
      System.out.println("RHC: scan of repository " + repo + " uploaded, " + st.items.size() + " items");
      timing.put("nextScanUpload", scanIntervalSeconds);
      timing.put("nextReportDownload", 0);
    }
    else if (method.equals("GET")) {
      // Before the first upload a scan is due now and no report is known.
      timing.put("nextScanUpload", st == null ? 0 : Math.max(0, (st.nextUploadAt - now) / 1000));
      if (st != null) {
        timing.put("nextReportDownload", 0);
      }
    }
    else if (method.equals("DELETE")) {
      repos.remove(repo);
      System.out.println("RHC: health check of repository " + repo + " disabled");
      send(ex, 204, null, null);
      return;
    }
    else {
      send(ex, 405, null, null);
      return;
    }
    sendJson(ex, timing);
  }

  /**
   * Reads the gzip XML that the scan writer stand-in (com.telralix.insight.scan.model.io.ScanWriter) writes:
   * {@code <scan><repository format=".."/><item id=".." path=".." sha1=".." lastAccess=".."/>...</scan>}.
   */
  private RepoState parseScan(final InputStream body) throws Exception {
    RepoState st = new RepoState();
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new GZIPInputStream(body))
        .getDocumentElement();
    NodeList repository = root.getElementsByTagName("repository");
    if (repository.getLength() > 0) {
      st.format = ((Element) repository.item(0)).getAttribute("format");
    }
    NodeList items = root.getElementsByTagName("item");
    for (int i = 0; i < items.getLength(); i++) {
      Element e = (Element) items.item(i);
      Map<String, String> item = new LinkedHashMap<>();
      for (String name : Arrays.asList("id", "path", "sha1")) {
        item.put(name, e.hasAttribute(name) ? e.getAttribute(name) : null);
      }
      st.items.add(item);
    }
    return st;
  }

  private void report(final HttpExchange ex, final String repo) throws IOException {
    RepoState st = repos.get(repo);
    if (st == null) {
      send(ex, 404, "text/plain", ("No scan uploaded for " + repo).getBytes(StandardCharsets.UTF_8));
      return;
    }
    int security = 0;
    int license = 0;
    StringBuilder rows = new StringBuilder();
    for (Map<String, String> item : st.items) {
      JsonNode c = match(st.format, item);
      if (c == null) {
        continue;
      }
      int alerts = c.path("securityAlerts").size();
      boolean licenseIssue = !"LIBERAL".equalsIgnoreCase(c.path("licenseCategory").asText());
      security += alerts;
      license += licenseIssue ? 1 : 0;
      rows.append("<tr><td>").append(esc(item.get("path"))).append("</td><td>").append(esc(coordinates(c)))
          .append("</td><td>").append(alerts).append("</td><td>").append(esc(c.path("licenseName").asText()))
          .append(" (").append(esc(c.path("licenseCategory").asText())).append(")</td></tr>\n");
    }
    Properties props = new Properties();
    props.setProperty("issues.security", String.valueOf(security));
    props.setProperty("issues.license", String.valueOf(license));
    String html = "<html><head><title>Health check of " + esc(repo) + "</title></head><body>\n<h1>Repository "
        + esc(repo) + "</h1>\n<p>Scan uploaded " + new Date(st.uploadedAt) + ": " + st.items.size()
        + " items, " + security + " security issues, " + license + " license issues.</p>\n"
        + "<table border=\"1\"><tr><th>Path</th><th>Component</th><th>Security alerts</th><th>License</th></tr>\n"
        + rows + "</table>\n</body></html>\n";
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("report.properties"));
      props.store(zip, "Health check report of " + repo);
      zip.putNextEntry(new ZipEntry("summary/summary.html"));
      zip.write(html.getBytes(StandardCharsets.UTF_8));
    }
    send(ex, 200, "application/zip", bytes.toByteArray());
  }

  private Map<String, Object> state() {
    Map<String, Object> result = new LinkedHashMap<>();
    repos.forEach((repo, st) -> {
      Map<String, Object> r = new LinkedHashMap<>();
      r.put("nexusId", st.nexusId);
      r.put("format", st.format);
      r.put("uploaded", new Date(st.uploadedAt).toString());
      r.put("nextScanUpload", new Date(st.nextUploadAt).toString());
      List<Map<String, String>> items = new ArrayList<>();
      for (Map<String, String> item : st.items) {
        Map<String, String> i = new LinkedHashMap<>(item);
        JsonNode c = match(st.format, item);
        i.put("component", c == null ? null : coordinates(c));
        items.add(i);
      }
      r.put("items", items);
      result.put(repo, r);
    });
    return result;
  }

  // ---- extras and component calls ----

  private JsonNode gaExtras(final JsonNode body) {
    for (JsonNode ga : body.path("gaDetails")) {
      int popularity = 0;
      boolean known = false;
      for (JsonNode c : components) {
        if (same(c, "groupId", ga) && same(c, "artifactId", ga)) {
          popularity += c.path("popularity").asInt();
          known = true;
        }
      }
      if (known) {
        ((ObjectNode) ga).put("popularity", popularity);
      }
    }
    return body;
  }

  private JsonNode gavExtras(final JsonNode body, final boolean alerts) {
    for (JsonNode gav : body.path("gavDetails")) {
      JsonNode c = find("maven2", gav.path("groupId").asText(null), gav.path("artifactId").asText(null),
          gav.path("version").asText(null));
      if (c != null) {
        ObjectNode o = (ObjectNode) gav;
        o.put("popularity", c.path("popularity").asInt());
        o.put("licenseCategoryId", c.path("licenseCategory").asText(null));
        if (alerts) {
          for (String severity : Arrays.asList("critical", "severe", "moderate")) {
            o.put(severity + "SecurityAlerts", countAlerts(c, severity));
          }
        }
      }
    }
    return body;
  }

  private JsonNode componentDetails(final JsonNode c) {
    ObjectNode o = JSON.createObjectNode();
    o.set("componentIdentifier", identifier(c));
    o.put("hash", c.path("sha1").asText(null));
    return o;
  }

  private JsonNode mostPopularVersions(final JsonNode identifiers) {
    ArrayNode result = JSON.createArrayNode();
    for (JsonNode id : identifiers) {
      JsonNode best = null;
      for (JsonNode c : components) {
        if (matchesIdentifier(c, id, false)
            && (best == null || c.path("popularity").asInt() > best.path("popularity").asInt()))
        {
          best = c;
        }
      }
      if (best != null) {
        result.addObject().put("version", best.path("version").asText());
      }
    }
    return result;
  }

  private JsonNode artifactInfos(final JsonNode identifiers, final boolean includeViolations) {
    ArrayNode result = JSON.createArrayNode();
    for (JsonNode id : identifiers) {
      for (JsonNode c : components) {
        if (!matchesIdentifier(c, id, true)) {
          continue;
        }
        ObjectNode o = result.addObject();
        ObjectNode gav = o.putObject("gav");
        gav.put("groupId", c.path("groupId").asText(null));
        gav.put("artifactId", c.has("name") ? c.path("name").asText() : c.path("artifactId").asText(null));
        gav.put("version", c.path("version").asText(null));
        o.put("popularity", c.path("popularity").asInt());
        o.put("createTime", c.path("createTime").asLong());
        o.put("capped", false);
        if (includeViolations) {
          for (String severity : Arrays.asList("critical", "severe", "moderate")) {
            o.put(severity + "SecurityAlerts", countAlerts(c, severity));
          }
          o.put("cappedAlerts", false);
        }
        o.put("licenseCategoryId", c.path("licenseCategory").asText(null));
        o.put("licenseThreatName", c.path("licenseName").asText(null));
        break;
      }
    }
    return result;
  }

  // ---- matching against the data file ----

  /**
   * A scan item matches a component by SHA1, or else by its coordinates: a maven item's id is
   * {@code groupId:artifactId:extension[:classifier]:version}, an npm item's path {@code name/-/name-version.tgz}.
   */
  private JsonNode match(final String format, final Map<String, String> item) {
    for (JsonNode c : components) {
      if (c.path("sha1").asText().equalsIgnoreCase(item.get("sha1"))) {
        return c;
      }
    }
    String[] id = item.get("id") == null ? new String[0] : item.get("id").split(":");
    if (id.length == 4) {
      JsonNode c = find("maven2", id[0], id[1], id[3]);
      return c != null && c.path("extension").asText("jar").equals(id[2]) ? c : null;
    }
    String path = item.get("path") == null ? "" : item.get("path").replaceAll("^/+", "");
    int dash = path.indexOf("/-/");
    if ("npm".equals(format) && dash > 0 && path.endsWith(".tgz")) {
      String name = path.substring(0, dash);
      String base = name.substring(name.lastIndexOf('/') + 1);
      String file = path.substring(dash + 3);
      if (file.startsWith(base + "-")) {
        return find("npm", null, name, file.substring(base.length() + 1, file.length() - ".tgz".length()));
      }
    }
    return null;
  }

  /** Finds a component by hash, else by the coordinates of a component identifier (may be null). */
  private JsonNode find(final String hash, final JsonNode identifier) {
    for (JsonNode c : components) {
      if (c.path("sha1").asText().equalsIgnoreCase(hash)) {
        return c;
      }
    }
    if (identifier != null) {
      for (JsonNode c : components) {
        if (matchesIdentifier(c, identifier, true)) {
          return c;
        }
      }
    }
    return null;
  }

  private JsonNode find(final String format, final String groupId, final String name, final String version) {
    for (JsonNode c : components) {
      String cName = c.has("name") ? c.path("name").asText() : c.path("artifactId").asText();
      if (format.equals(c.path("format").asText()) && name != null && name.equals(cName)
          && (groupId == null || groupId.equals(c.path("groupId").asText())) && version != null
          && version.equals(c.path("version").asText()))
      {
        return c;
      }
    }
    return null;
  }

  /**
   * A component identifier is {format, coordinates: {groupId, artifactId, version, ...}} (maven) or
   * {format, coordinates: {packageId (or name), version}} (npm); the coordinates may also sit at the top level.
   */
  private static boolean matchesIdentifier(final JsonNode c, final JsonNode id, final boolean withVersion) {
    JsonNode co = id.has("coordinates") ? id.path("coordinates") : id;
    String format = id.path("format").asText("");
    if (!format.isEmpty() && !c.path("format").asText().startsWith(format.equals("maven") ? "maven" : format)) {
      return false;
    }
    String name = co.has("packageId") ? co.path("packageId").asText() : co.path("name").asText(null);
    boolean sameName = c.has("name")
        ? c.path("name").asText().equals(name)
        : same(c, "groupId", co) && same(c, "artifactId", co);
    return sameName && (!withVersion || same(c, "version", co));
  }

  private static boolean same(final JsonNode a, final String field, final JsonNode b) {
    return a.path(field).asText().equals(b.path(field).asText());
  }

  private static JsonNode identifier(final JsonNode c) {
    ObjectNode id = JSON.createObjectNode();
    boolean npm = c.has("name");
    id.put("format", npm ? "npm" : "maven");
    ObjectNode co = id.putObject("coordinates");
    if (npm) {
      co.put("packageId", c.path("name").asText());
    }
    else {
      co.put("groupId", c.path("groupId").asText());
      co.put("artifactId", c.path("artifactId").asText());
      co.put("extension", c.path("extension").asText("jar"));
      co.put("classifier", "");
    }
    co.put("version", c.path("version").asText());
    return id;
  }

  private static int countAlerts(final JsonNode c, final String severity) {
    int n = 0;
    for (JsonNode alert : c.path("securityAlerts")) {
      n += severity.equalsIgnoreCase(alert.path("severity").asText()) ? 1 : 0;
    }
    return n;
  }

  private static String coordinates(final JsonNode c) {
    return c.has("name")
        ? c.path("name").asText() + "@" + c.path("version").asText()
        : c.path("groupId").asText() + ":" + c.path("artifactId").asText() + ":" + c.path("version").asText();
  }

  // ---- HTTP plumbing ----

  private static Map<String, String> parseQuery(final String raw) throws IOException {
    Map<String, String> query = new HashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return query;
  }

  private static JsonNode readJson(final HttpExchange ex) throws IOException {
    return JSON.readTree(ex.getRequestBody());
  }

  private static String esc(final String s) {
    return StringEscapeUtils.escapeHtml(s);
  }

  private static void sendJson(final HttpExchange ex, final Object body) throws IOException {
    send(ex, 200, "application/json", JSON.writeValueAsBytes(body));
  }

  private static void send(final HttpExchange ex, final int status, final String type, final byte[] body)
      throws IOException
  {
    if (type != null) {
      ex.getResponseHeaders().set("Content-Type", type);
    }
    ex.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) {
      try (OutputStream os = ex.getResponseBody()) {
        os.write(body);
      }
    }
    ex.close();
  }
}
