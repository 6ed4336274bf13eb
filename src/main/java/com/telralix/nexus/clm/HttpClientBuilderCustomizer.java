package com.telralix.nexus.clm;

import org.sonatype.nexus.apachehttpclient.Hc4Provider;

/**
 * Callback used to customize an HttpClient builder used for establishing a connection.
 */
public interface HttpClientBuilderCustomizer {
  
  /**
   * Customizes the given builder.
   *
   * @param hc4Provider HttpClient 4 configuration and builder
   */
  void customize(Hc4Provider.Builder hc4Provider);
}
