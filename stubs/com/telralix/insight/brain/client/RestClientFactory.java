// Stand-in for the policy server's client library: builds the HTTP client of the CLI evaluator.
package com.telralix.insight.brain.client;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class RestClientFactory
{
  /**
   * A client that answers the server's basic authentication challenge with the given user; no credentials when the
   * user is null (PKI authentication).
   */
  public CloseableHttpClient create(final String username, final String password) {
    HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
    if (username != null) {
      BasicCredentialsProvider credentials = new BasicCredentialsProvider();
      credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
      builder.setDefaultCredentialsProvider(credentials);
    }
    return builder.build();
  }
}
