// Stand-in for the policy server's (IQ) REST client library: the firewall calls of a repository manager.
package com.telralix.insight.rm.rest;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.telralix.clm.dto.model.component.ProprietaryComponentNames;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataList;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationDataRequestList;
import com.telralix.clm.dto.model.component.UnquarantinedComponentList;
import com.telralix.clm.dto.model.policy.RepositoryPolicyEvaluationSummary;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * REST client of the IQ server for the firewall. Every call builds its HTTP client from the configuration's
 * {@link RestClientConfiguration.HttpClientProvider} (credentials, timeout and customizers as the caller set them),
 * sends one request to the configured server URL and closes the client. A non-2xx answer throws
 * {@link HttpResponseException} (an IOException) carrying the status code, e.g. 401 for wrong credentials.
 *
 * <h2>Protocol</h2>
 * All paths are relative to the server URL (a trailing '/' of it is dropped). {@code {repo}} is the repository
 * name, URL-encoded as one path segment; query values are URL-encoded too. Bodies are JSON
 * ({@code application/json; charset=UTF-8}); answers without a body use 204. The server asks for credentials with
 * {@code 401} and {@code WWW-Authenticate: Basic realm="..."} (the HTTP client sends basic credentials after that
 * challenge).
 * <pre>
 * Repository.setEnabled(b)        PUT    /rest/firewall/repositories/{repo}/enabled
 *                                        request {"enabled": true|false}                     answer 204
 * Repository.setQuarantine(b)     PUT    /rest/firewall/repositories/{repo}/quarantine
 *                                        request {"quarantine": true|false}                  answer 204
 * Repository.evaluateComponents(l)
 *                                 POST   /rest/firewall/repositories/{repo}/components/audit
 *                                        request {"cause": "new_component",
 *                                                 "components": [{"format": "maven2", "pathname": "org/a/b/1/b-1.jar",
 *                                                                 "hash": "<sha1 hex>"}]}
 *                                        answer 200 {"componentEvalResults": [{"quarantine": false}]} (one per
 *                                        component, in request order; an audit never quarantines)
 * Repository.evaluateComponentWithQuarantine(l)
 *                                 POST   /rest/firewall/repositories/{repo}/components/quarantine
 *                                        request as for audit
 *                                        answer 200 {"componentEvalResults": [{"quarantine": true|false}]}
 * Repository.removeComponent(p)   DELETE /rest/firewall/repositories/{repo}/components?pathname={p}   answer 204
 * Repository.getPolicyEvaluationSummary()
 *                                 GET    /rest/firewall/repositories/{repo}/summary
 *                                        answer 200 {"reportUrl": "ui/links/repository/{repo}/report"}
 *                                        (relative to the server URL)
 * Repository.getComponentReportUrl(p)
 *                                 GET    /rest/firewall/repositories/{repo}/components/report?pathname={p}
 *                                        answer 200 {"reportUrl": "ui/links/..." or null when the component is not
 *                                        quarantined}; the client returns it resolved against the server URL
 * Repository.getUnquarantinedComponents(t)
 *                                 GET    /rest/firewall/repositories/{repo}/components/unquarantined?since={t}
 *                                        answer 200 {"pathnames": ["org/a/b/1/b-1.jar"]} (released at or after t,
 *                                        epoch millis)
 * Repository.addProprietaryComponentNames(n)
 *                                 POST   /rest/firewall/repositories/{repo}/proprietaryNames
 *                                        request {"format": "maven2", "names": ["..."], "namespaces": ["..."]}
 *                                        answer 204
 * getIgnorePatterns()             GET    /rest/firewall/ignorePatterns
 *                                        answer 200 {"maven2": ["regexp", ...], "npm": [...]} (per format)
 * </pre>
 * The CLI evaluator stand-in ({@code com.telralix.insight.scan.cli.DefaultPolicyEvaluator}) makes one more call,
 * documented there: {@code POST /rest/firewall/containers/evaluate}.
 */
public class RestClient
{
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final RestClientConfiguration configuration;

  public RestClient(final RestClientConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * The client of the calls about one repository.
   */
  public Repository getRepositoryClient(final String repositoryName) {
    return new Repository(repositoryName);
  }

  /**
   * The ignore patterns per format: asset names matching one are neither audited nor quarantined.
   */
  public Map<String, List<String>> getIgnorePatterns() throws IOException {
    Map<String, List<String>> patterns = execute(new HttpGet(url("/rest/firewall/ignorePatterns")),
        MAPPER.getTypeFactory().constructType(new TypeReference<Map<String, List<String>>>() { }));
    return patterns != null ? patterns : Collections.emptyMap();
  }

  public class Repository
  {
    private final String repositoryName;

    Repository(final String repositoryName) {
      this.repositoryName = repositoryName;
    }

    public void setEnabled(final boolean enabled) throws IOException {
      HttpPut put = new HttpPut(repositoryUrl("/enabled", null));
      put.setEntity(json(Collections.singletonMap("enabled", enabled)));
      execute(put, null);
    }

    public void setQuarantine(final boolean quarantine) throws IOException {
      HttpPut put = new HttpPut(repositoryUrl("/quarantine", null));
      put.setEntity(json(Collections.singletonMap("quarantine", quarantine)));
      execute(put, null);
    }

    public RepositoryComponentEvaluationDataList evaluateComponents(
        final RepositoryComponentEvaluationDataRequestList requestList) throws IOException
    {
      return evaluate("/components/audit", requestList);
    }

    public RepositoryComponentEvaluationDataList evaluateComponentWithQuarantine(
        final RepositoryComponentEvaluationDataRequestList requestList) throws IOException
    {
      return evaluate("/components/quarantine", requestList);
    }

    public void removeComponent(final String pathname) throws IOException {
      execute(new HttpDelete(repositoryUrl("/components", "pathname=" + encode(pathname))), null);
    }

    public RepositoryPolicyEvaluationSummary getPolicyEvaluationSummary() throws IOException {
      return execute(new HttpGet(repositoryUrl("/summary", null)),
          MAPPER.constructType(RepositoryPolicyEvaluationSummary.class));
    }

    /**
     * The absolute link of the report of a quarantined component; null when the server has none.
     */
    public String getComponentReportUrl(final String pathname) throws IOException {
      RepositoryPolicyEvaluationSummary report = execute(
          new HttpGet(repositoryUrl("/components/report", "pathname=" + encode(pathname))),
          MAPPER.constructType(RepositoryPolicyEvaluationSummary.class));
      return report != null ? report.resolveReportUrl(configuration.getServerUrl()) : null;
    }

    public UnquarantinedComponentList getUnquarantinedComponents(final long since) throws IOException {
      UnquarantinedComponentList result = execute(
          new HttpGet(repositoryUrl("/components/unquarantined", "since=" + since)),
          MAPPER.constructType(UnquarantinedComponentList.class));
      return result != null ? result : new UnquarantinedComponentList();
    }

    public void addProprietaryComponentNames(final ProprietaryComponentNames names) throws IOException {
      HttpPost post = new HttpPost(repositoryUrl("/proprietaryNames", null));
      post.setEntity(json(names));
      execute(post, null);
    }

    private RepositoryComponentEvaluationDataList evaluate(
        final String path,
        final RepositoryComponentEvaluationDataRequestList requestList) throws IOException
    {
      HttpPost post = new HttpPost(repositoryUrl(path, null));
      post.setEntity(json(requestList));
      return execute(post, MAPPER.constructType(RepositoryComponentEvaluationDataList.class));
    }

    private String repositoryUrl(final String path, final String query) {
      return url("/rest/firewall/repositories/" + encode(repositoryName) + path) + (query != null ? "?" + query : "");
    }
  }

  private String url(final String path) {
    String serverUrl = configuration.getServerUrl();
    return (serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl) + path;
  }

  private static String encode(final String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static StringEntity json(final Object body) throws IOException {
    return new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON);
  }

  /**
   * Sends the request and reads the JSON answer as the given type (null type or empty body: null).
   */
  private <T> T execute(final HttpRequestBase request, final JavaType type) throws IOException {
    try (CloseableHttpClient client = configuration.getHttpClientProvider().createHttpClient(configuration).build();
         CloseableHttpResponse response = client.execute(request)) {
      int status = response.getStatusLine().getStatusCode();
      String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
          : null;
      if (status < 200 || status > 299) {
        throw new HttpResponseException(status,
            request.getMethod() + " " + request.getURI() + ": " + response.getStatusLine().getReasonPhrase());
      }
      if (type == null || body == null || body.isEmpty()) {
        return null;
      }
      return MAPPER.readValue(body, type);
    }
  }
}
