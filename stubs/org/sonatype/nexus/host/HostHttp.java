// Stand-in for the host's HTTP client setup: Apache HttpClient 4 builders from the global remote connection settings.
package org.sonatype.nexus.host;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.proxy.repository.DefaultRemoteConnectionSettings;
import org.sonatype.nexus.proxy.repository.RemoteConnectionSettings;
import org.sonatype.nexus.proxy.storage.remote.DefaultRemoteStorageContext;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;

/**
 * The global remote connection settings (timeout, retries, user agent) are the defaults of every client; a
 * context's own settings replace them.
 */
public class HostHttp
    implements HttpClientManager, Hc4Provider, ApplicationConfiguration
{
  private static final String USER_AGENT = "ExampleHost/1.0";

  private final DefaultRemoteStorageContext globalContext = new DefaultRemoteStorageContext(null);

  /**
   * @param timeoutMillis the global connection and read timeout
   * @param retries       how many times a failed request is retried
   */
  public HostHttp(final int timeoutMillis, final int retries) {
    DefaultRemoteConnectionSettings settings = new DefaultRemoteConnectionSettings();
    settings.setConnectionTimeout(timeoutMillis);
    settings.setRetrievalRetryCount(retries);
    globalContext.setRemoteConnectionSettings(settings);
  }

  @Override
  public RemoteStorageContext getGlobalRemoteStorageContext() {
    return globalContext;
  }

  @Override
  public CloseableHttpClient create() {
    return prepareHttpClient(globalContext).build();
  }

  @Override
  public Builder prepareHttpClient(final RemoteStorageContext context) {
    Builder builder = new Builder();
    RemoteConnectionSettings settings = context.getRemoteConnectionSettings();
    String userAgent = USER_AGENT;
    if (settings != null) {
      builder.getRequestConfigBuilder()
          .setConnectTimeout(settings.getConnectionTimeout())
          .setSocketTimeout(settings.getConnectionTimeout())
          .setConnectionRequestTimeout(settings.getConnectionTimeout());
      builder.getHttpClientBuilder()
          .setRetryHandler(new DefaultHttpRequestRetryHandler(settings.getRetrievalRetryCount(), false));
      if (settings.getUserAgentCustomizationString() != null) {
        userAgent += " " + settings.getUserAgentCustomizationString();
      }
    }
    builder.getHttpClientBuilder().setUserAgent(userAgent);
    return builder;
  }
}
