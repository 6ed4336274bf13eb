package com.telralix.nexus.clm.internal;

import com.telralix.insight.rm.rest.RestClient;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.ClmConnector;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Gives IQ Server clients built from the current IQ Server connection, so configuration changes
 * apply to the next call. Throws IllegalStateException when no connection is configured.
 */
@Named
@Singleton
public class RestClientProvider
    extends ComponentSupport
{
  private final ClmConnector clmConnector;

  @Inject
  public RestClientProvider(final ClmConnector clmConnector) {
    this.clmConnector = checkNotNull(clmConnector);
  }

  public RestClient getClient() {
    return new RestClient(clmConnector.getRestConfiguration());
  }

  public RestClient.Repository getRepositoryClient(final String repositoryName) {
    return getClient().getRepositoryClient(repositoryName);
  }

  public String getServerUrl() {
    ClmConfiguration config = clmConnector.getConfiguration();
    checkState(config != null, "IQ Server has not been configured");
    return config.getUrl().toExternalForm();
  }
}
