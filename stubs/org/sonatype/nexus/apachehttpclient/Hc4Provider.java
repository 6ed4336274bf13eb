// Stand-in for the host's Apache HttpClient 4 provider: prepares client builders from remote storage settings.
package org.sonatype.nexus.apachehttpclient;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;

public interface Hc4Provider
{
  /**
   * Returns a builder configured from the given remote storage context, for the caller to customize and build.
   */
  Builder prepareHttpClient(RemoteStorageContext context);

  /**
   * An Apache HttpClient builder together with its request configuration and credentials.
   */
  class Builder
  {
    private final HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

    private final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();

    private final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();

    public HttpClientBuilder getHttpClientBuilder() {
      return httpClientBuilder;
    }

    public RequestConfig.Builder getRequestConfigBuilder() {
      return requestConfigBuilder;
    }

    public void setCredentials(final AuthScope authScope, final Credentials credentials) {
      credentialsProvider.setCredentials(authScope, credentials);
    }

    /**
     * Applies the request configuration and credentials to the client builder, then builds the client.
     */
    public CloseableHttpClient build() {
      httpClientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
      httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      return httpClientBuilder.build();
    }
  }
}
