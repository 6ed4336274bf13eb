/*
 * Holds IQ Server connection settings and converts between typed fields and the flat string map
 * that a capability stores. The map constructor parses each entry, and asMap writes the fields
 * back under the same key constants, with the properties block written out as key=value lines. The
 * with* methods change this instance and return it for chaining. Their String overloads reuse the
 * constructor's parsers, so they fail the same way on bad input.
 */
package com.telralix.nexus.clm;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.telralix.nexus.clm.rest.ClmConfigurationResource;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

public class ClmConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String USERNAME = "username";

  @NonNls
  public static final String PASSWORD = "password";

  @NonNls
  public static final String URL = "url";

  @NonNls
  public static final String AUTHENTICATION_TYPE = "authenticationType";

  @NonNls
  public static final String TIMEOUT = "timeout";

  @NonNls
  public static final String PROPERTIES = "properties";

  private URL url;

  private ClmAuthenticationType authenticationType;

  private Integer timeout;

  /**
   * Free-form extra settings, read through Properties.load. After the map constructor this is
   * never null: it is empty when no properties entry exists.
   */
  private Properties properties;

  private String username;

  private String password;

  public ClmConfiguration() {
  }

  /**
   * A missing or unrecognised authenticationType falls back to USER. A missing timeout stays null.
   * A malformed URL or a non-numeric timeout throws an unchecked exception, so nothing is built.
   */
  public ClmConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
    this.url = parseUrl(properties.get(URL));
    this.authenticationType = ClmAuthenticationType.valueOf(properties.get(AUTHENTICATION_TYPE), ClmAuthenticationType.USER);
    this.username = properties.get(USERNAME);
    this.password = properties.get(PASSWORD);
    this.timeout = parseTimeout(properties.get(TIMEOUT));
    this.properties = parseProperties(properties.get(PROPERTIES));
  }

  public URL getUrl() {
    return url;
  }

  public ClmAuthenticationType getAuthenticationType() {
    return authenticationType;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public Properties getProperties() {
    return properties;
  }

  /**
   * Backslashes in values are doubled because Properties.load treats a backslash as an escape. For
   * example, the value C:\dir is written as C:\\dir and reads back as C:\dir. Keys are written
   * unescaped.
   */
  public String getPropertiesAsString() {
    StringBuilder builder = new StringBuilder();
    for(Map.Entry<Object, Object> entry : properties.entrySet()) {
      builder.append(Joiner.on("=").join(entry.getKey(), entry.getValue().toString().replace("\\", "\\\\")));
      builder.append(ClmConfigurationResource.LINE_SEP);
    }
    return builder.toString();
  }

  public ClmConfiguration withAuthenticationType(final ClmAuthenticationType authenticationType) {
    // Null is rejected here because asMap and toString call authenticationType.name().
    this.authenticationType = Preconditions.checkNotNull(authenticationType);
    return this;
  }

  public ClmConfiguration withUsername(final String username) {
    this.username = username;
    return this;
  }

  public ClmConfiguration withPassword(final String password) {
    this.password = password;
    return this;
  }

  public ClmConfiguration withUrl(final URL url) {
    this.url = url;
    return this;
  }

  public ClmConfiguration withUrl(final String url) {
    return withUrl(parseUrl(url));
  }

  public ClmConfiguration withTimeout(final Integer timeout) {
    this.timeout = timeout;
    return this;
  }

  public ClmConfiguration withTimeout(final String timeout) {
    return withTimeout(parseTimeout(timeout));
  }

  public ClmConfiguration withProperties(final Properties properties) {
    this.properties = properties;
    return this;
  }

  public ClmConfiguration withProperties(final String properties) {
    return withProperties(parseProperties(properties));
  }

  /**
   * Null URL, timeout, username and password are left out, not written as empty strings. When the
   * constructor reads such a map back, those fields come out null, except properties, which comes
   * out empty. The authentication type is always written, so it must be set.
   */
  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();

    if (url != null) {
      props.put(URL, url.toExternalForm());
    }
    if (timeout != null) {
      props.put(TIMEOUT, timeout.toString());
    }
    if (properties != null) {
      props.put(PROPERTIES, getPropertiesAsString());
    }
    props.put(AUTHENTICATION_TYPE, authenticationType.name());
    if (username != null) {
      props.put(USERNAME, username);
    }
    if (password != null) {
      props.put(PASSWORD, password);
    }

    return props;
  }

  protected URL parseUrl(final String value) {
    try {
      return new URL(value);
    }
    catch (MalformedURLException e) {
      // MalformedURLException is checked, so it is rethrown unchecked. Callers such as
      // withUrl(String) need no throws clause.
      throw Throwables.propagate(e);
    }
  }

  private Integer parseTimeout(final String value) {
    if (value != null) {
      return Integer.valueOf(value);
    }
    return null;
  }

  private Properties parseProperties(final String value) {
    Properties properties = new Properties();
    if (value != null) {
      try {
        properties.load(new StringReader(value));
      }
      catch (IOException e) {
        throw Throwables.propagate(e);
      }
    }
    return properties;
  }
  
  @Override
  public String toString() {
    // The password is never printed. The username appears only for USER authentication.
    return new StringBuilder()
        .append(getClass().getSimpleName())
        .append('{')
        .append("url=").append(url)
        .append(", authenticationType=").append(authenticationType.name())
        .append(ClmAuthenticationType.USER == authenticationType ? ", username=" + username : "")
        .append(", timeout=").append(timeout)
        .append(", properties=").append(properties)
        .append('}')
        .toString();
  }
}
