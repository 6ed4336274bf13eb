// Stand-in for the policy server's client library: where and how the REST client reaches the server.
package com.telralix.insight.rm.rest;

import org.apache.http.impl.client.HttpClientBuilder;

public class RestClientConfiguration
{
  private String serverUrl;

  private HttpClientProvider httpClientProvider;

  public String getServerUrl() {
    return serverUrl;
  }

  public void setServerUrl(final String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public HttpClientProvider getHttpClientProvider() {
    return httpClientProvider;
  }

  public void setHttpClientProvider(final HttpClientProvider httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }

  /**
   * Gives the builder (credentials, timeouts, customizers) of the HTTP client that the REST client uses.
   */
  public interface HttpClientProvider
  {
    HttpClientBuilder createHttpClient(RestClientConfiguration restClientConfiguration);
  }
}
