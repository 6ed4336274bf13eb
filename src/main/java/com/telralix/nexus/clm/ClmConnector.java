/*
 * Connects the capability registry to the IQ Server REST client. The CLM-type capability holds the
 * connection settings, and the get, is* and set methods all find it through one registry lookup
 * that uses the first match. getRestConfiguration turns those settings into a
 * RestClientConfiguration. Its HttpClientProvider builds the HTTP client only when
 * createHttpClient is called, from Hc4Provider, a copy of the global remote connection settings,
 * the timeout and credentials, and then the injected customizers.
 */
package com.telralix.nexus.clm;

import com.google.common.base.Preconditions;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.nexus.clm.internal.capability.ClmCapability;
import com.telralix.nexus.clm.internal.capability.ClmCapabilityDescriptor;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.WebApplicationException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.HttpClientBuilder;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.nexus.configuration.PasswordHelper;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.proxy.repository.DefaultRemoteConnectionSettings;
import org.sonatype.nexus.proxy.repository.RemoteConnectionSettings;
import org.sonatype.nexus.proxy.storage.remote.DefaultRemoteStorageContext;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;
import org.sonatype.plexus.components.cipher.PlexusCipherException;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named
@Singleton
public class ClmConnector
    extends ComponentSupport
{
  private final CapabilityRegistry capabilityRegistry;

  private final Hc4Provider hc4Provider;

  private final ApplicationConfiguration applicationConfiguration;

  private final PasswordHelper passwordHelper;

  /**
   * Customizers run after the built-in client settings, so any setting they make overrides those.
   */
  private final List<HttpClientBuilderCustomizer> httpClientBuilderCustomizers;

  @Inject
  public ClmConnector(
      final CapabilityRegistry capabilityRegistry,
      final Hc4Provider hc4Provider,
      final ApplicationConfiguration applicationConfiguration,
      final PasswordHelper passwordHelper,
      final List<HttpClientBuilderCustomizer> httpClientBuilderCustomizers)
  {
    this.capabilityRegistry = Preconditions.checkNotNull(capabilityRegistry);
    this.hc4Provider = Preconditions.checkNotNull(hc4Provider);
    this.applicationConfiguration = Preconditions.checkNotNull(applicationConfiguration);
    this.passwordHelper = passwordHelper;
    this.httpClientBuilderCustomizers = httpClientBuilderCustomizers;
  }

  @Nullable
  public ClmConfiguration getConfiguration() {
    // Returns null when no CLM capability exists, whether or not it is enabled or active.
    CapabilityReference capabilityReference = getClmCapabilityReference();
    return capabilityReference != null ? capabilityReference.capabilityAs(ClmCapability.class).getConfig() : null;
  }

  public boolean isConfigured() {
    return getConfiguration() != null;
  }

  public boolean isActive() {
    CapabilityReference capabilityReference = getClmCapabilityReference();
    return capabilityReference != null && capabilityReference.context().isActive();
  }

  public boolean isEnabled() {
    CapabilityReference capabilityReference = getClmCapabilityReference();
    return capabilityReference != null && capabilityReference.context().isEnabled();
  }

  /**
   * True when the IQ connection's properties set {@code failOpenModeEnabled=true}: assets are then
   * served when their quarantine status cannot be obtained from IQ Server.
   */
  public boolean isFailOpenModeEnabled() {
    ClmConfiguration config = getConfiguration();
    // Boolean.parseBoolean ignores case and returns false for a missing key, so fail-open stays
    // off unless the property says true.
    return config != null && Boolean.parseBoolean(config.getProperties().getProperty("failOpenModeEnabled"));
  }

  /**
   * Updating keeps the existing capability's id, enabled flag and notes and replaces only its
   * properties with configuration.asMap().
   */
  public ClmConnector setConfiguration(final ClmConfiguration configuration) throws InvalidConfigurationException, IOException {
    CapabilityReference capabilityReference = getClmCapabilityReference();
    if (capabilityReference != null) {
      capabilityRegistry.update(
          capabilityReference.context().id(),
          capabilityReference.context().isEnabled(),
          capabilityReference.context().notes(),
          configuration.asMap());
    }
    else {
      // A new capability is added enabled, with no notes.
      capabilityRegistry.add(ClmCapabilityDescriptor.TYPE, true, null, configuration.asMap());
    }
    return this;
  }

  private CapabilityReference getClmCapabilityReference() {
    Collection<? extends CapabilityReference> refs = capabilityRegistry.get(CapabilityReferenceFilterBuilder.capabilities()
        .withType(ClmCapabilityDescriptor.TYPE)
    );
    // Registry order decides which capability is used when more than one matches; the others are
    // ignored.
    return refs.size() > 0 ? refs.iterator().next() : null;
  }

  public RestClientConfiguration getRestConfiguration() {
    ClmConfiguration config = getConfiguration();
    // Throws IllegalStateException when no capability is configured.
    Preconditions.checkState(config != null, "IQ Server has not been configured");

    // PKI sends no username or password, so no credentials are set on the HTTP client.
    if (config.getAuthenticationType() == ClmAuthenticationType.PKI) {
      return getRestConfiguration(config.getUrl().toExternalForm(), config.getTimeout());
    }
    else {
      // The stored password is encrypted and is decrypted only here, just before use.
      try {
        return getRestConfiguration(config.getUrl().toExternalForm(), config.getTimeout(), config.getUsername(),
            passwordHelper.decrypt(config.getPassword()));
      }
      catch (PlexusCipherException e) {
        log.error("Failed to decrypt IQ Server password.", e);
        // A decryption failure is logged and surfaces as an HTTP 500 to REST callers.
        throw new WebApplicationException(e, 500);
      }
    }
  }

  public RestClientConfiguration getRestConfiguration(final String url, final Integer timeout) {
    return getRestConfiguration(url, timeout, null, null);
  }

  public RestClientConfiguration getRestConfiguration(
      final String url, final Integer timeout, final String username, final String password)
  {
    RestClientConfiguration result = new RestClientConfiguration();
    result.setServerUrl(url);

    result.setHttpClientProvider(getHttpClientProvider(url, timeout, username, password));
    return result;
  }

  /**
   * Captures the arguments in the returned provider. Each createHttpClient call builds a fresh
   * HttpClientBuilder from the current global settings.
   */
  RestClientConfiguration.HttpClientProvider getHttpClientProvider(
      final String url, final Integer timeout, final String username, final String password)
  {
    return new RestClientConfiguration.HttpClientProvider() {
      @Override
      public HttpClientBuilder createHttpClient(final RestClientConfiguration restClientConfiguration) {
        Integer connectionTimeout = timeout;
        // A null or negative timeout becomes 900 seconds, while zero passes through unchanged. The
        // value is in seconds and becomes milliseconds below, so 30 becomes 30000.
        if (connectionTimeout == null || connectionTimeout < 0) {
          connectionTimeout = 900;
        }
        Hc4Provider.Builder builder = hc4Provider.prepareHttpClient(createRemoteStorageContext(connectionTimeout * 1000));
        URI uri = URI.create(url);
        // Credentials are limited to the URL's scheme, host and port. URI.getPort returns -1 when
        // the URL gives no port. They are set if either value is non-null.
        if (username != null || password != null) {
          builder.setCredentials(new AuthScope(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme())),
              new UsernamePasswordCredentials(username, password));
        }
        // Picks HttpClient 4's browser-compatibility cookie handling.
        builder.getRequestConfigBuilder().setCookieSpec("compatibility");

        // Lets JVM system properties such as the standard proxy settings shape the client.
        builder.getHttpClientBuilder().useSystemProperties();

        for (HttpClientBuilderCustomizer httpClientBuilderCustomizer : httpClientBuilderCustomizers) {
          httpClientBuilderCustomizer.customize(builder);
        }

        builder.build();
        return builder.getHttpClientBuilder();
      }
    };
  }

  /**
   * Starts from the global remote storage context but swaps in new connection settings. The
   * timeout is our own, and from the global settings only the query string, retry count and
   * user-agent string are copied when they exist.
   */
  private RemoteStorageContext createRemoteStorageContext(Integer connectionTimeout) {
    RemoteStorageContext globalRemoteStorageContext = applicationConfiguration.getGlobalRemoteStorageContext();
    DefaultRemoteStorageContext context = new DefaultRemoteStorageContext(globalRemoteStorageContext);
    DefaultRemoteConnectionSettings cs = new DefaultRemoteConnectionSettings();
    RemoteConnectionSettings gcs = globalRemoteStorageContext.getRemoteConnectionSettings();
    cs.setConnectionTimeout(connectionTimeout);
    if (gcs != null) {
      cs.setQueryString(gcs.getQueryString());
      cs.setRetrievalRetryCount(gcs.getRetrievalRetryCount());
      cs.setUserAgentCustomizationString(gcs.getUserAgentCustomizationString());
    }
    context.setRemoteConnectionSettings(cs);
    return context;
  }
}
