// Stand-in for the scanner CLI's policy evaluator: has the IQ server evaluate a container image and writes the
// result file.
package com.telralix.insight.scan.cli;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.telralix.insight.brain.client.PolicyAction;
import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.insight.brain.client.ResultData;
import com.telralix.insight.json.store.JsonUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Evaluates the one container target ({@code sonatypeFirewallContainer:<registry URL>/<image>:<tag>}) with one call,
 * authenticated with the {@code -a} user (none with {@code --pki-authentication}):
 * <pre>
 * POST {serverUrl}/rest/firewall/containers/evaluate
 *   request {"target": "sonatypeFirewallContainer:https://registry/library/alpine:3.19",
 *            "repositoryId": "docker-proxy"}
 *   answer 200 {"policyAction": "NONE|WARN|FAIL", "scanId": "...", "applicationId": "<container image public id>"}
 * </pre>
 * The answer is written as {@link ResultData} JSON to the {@code -r} file. Exit codes (as
 * {@link ExitException}): 1 when the policy action is FAIL (after the result file is written), 2 for a wrong command
 * line or a non-2xx answer (no result file).
 */
public class DefaultPolicyEvaluator
{
  static final String CONTAINER_TARGET_PREFIX = "sonatypeFirewallContainer:";

  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final RestClientFactory restClientFactory;

  public DefaultPolicyEvaluator(final Scanner scanner, final RestClientFactory restClientFactory) {
    this.restClientFactory = restClientFactory;
  }

  public void run(final Parameters parameters) throws ExitException, IOException {
    if (parameters.getServerUrl() == null || parameters.getServerUrl().isEmpty()) {
      throw new ExitException(2, "No server URL given (-s)");
    }
    if (parameters.getTargets().size() != 1 || !parameters.getTargets().get(0).startsWith(CONTAINER_TARGET_PREFIX)) {
      throw new ExitException(2, "Expected one container target, got " + parameters.getTargets());
    }

    Map<String, Object> request = new LinkedHashMap<>();
    request.put("target", parameters.getTargets().get(0));
    request.put("repositoryId", parameters.getRepositoryId());

    String serverUrl = parameters.getServerUrl();
    HttpPost post = new HttpPost((serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl)
        + "/rest/firewall/containers/evaluate");
    post.setEntity(new StringEntity(MAPPER.writeValueAsString(request), ContentType.APPLICATION_JSON));

    ResultData result;
    try (CloseableHttpClient client = restClientFactory.create(parameters.getUsername(), parameters.getPassword());
         CloseableHttpResponse response = client.execute(post)) {
      int status = response.getStatusLine().getStatusCode();
      String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
          : "";
      if (status < 200 || status > 299) {
        throw new ExitException(2, "IQ Server answered " + status + " " + response.getStatusLine().getReasonPhrase()
            + " to " + post.getURI());
      }
      result = MAPPER.readValue(body, ResultData.class);
    }

    if (parameters.getResultFile() != null) {
      JsonUtils.write(new File(parameters.getResultFile()), result);
    }
    if (PolicyAction.FAIL.toString().equals(result.policyAction)) {
      throw new ExitException(1, "Policy action: " + result.policyAction);
    }
  }
}
