// Stand-in for the host's HTTP client manager: creates clients with the host's global HTTP settings.
package org.sonatype.nexus.httpclient;

import org.apache.http.impl.client.CloseableHttpClient;

public interface HttpClientManager
{
  CloseableHttpClient create();
}
