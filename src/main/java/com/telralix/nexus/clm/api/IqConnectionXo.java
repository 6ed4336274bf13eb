/*
 * Holds the settings for the connection to the firewall server as a plain bean for the API model.
 * Bean Validation annotations constrain the fields, and Swagger annotations describe them. The
 * constructor fills every field except username and password, which can only be set through their
 * setters. toString prints every field but replaces a non-null password with a mask.
 */
package com.telralix.nexus.clm.api;

import com.telralix.nexus.clm.validator.ClmAuthentication;

import io.swagger.annotations.ApiModelProperty;

import java.util.StringJoiner;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.sonatype.nexus.validation.constraint.UrlString;

/**
 * This is a class-level constraint, so its validator is handed the whole object rather than one
 * field and can check fields against each other.
 */
@ClmAuthentication
@Deprecated
public class IqConnectionXo
{
  @ApiModelProperty("Whether to use Sonatype Repository Firewall")
  private boolean enabled;

  @ApiModelProperty("Show Sonatype Repository Firewall link in Browse menu when server is enabled")
  private boolean showLink;

  @ApiModelProperty("The address of your Sonatype Repository Firewall")
  @NotEmpty
  @UrlString
  private String url;

  @ApiModelProperty(value = "Authentication method", allowableValues = "USER,PKI")
  @NotNull
  private String authenticationType;

  @ApiModelProperty("User with access to Sonatype Repository Firewall")
  private String username;

  /**
   * The getter returns this value exactly as stored; only toString hides it.
   */
  @ApiModelProperty("Credentials for the Sonatype Repository Firewall User")
  private String password;

  @ApiModelProperty("Use certificates stored in the Nexus Repository Manager truststore to connect to Sonatype Repository Firewall")
  private boolean useTrustStoreForUrl;

  @ApiModelProperty("Seconds to wait for activity before stopping and retrying the connection. Leave blank to use the globally defined HTTP timeout.")
  @Min(1)
  @Max(3600)
  private Integer timeoutSeconds;

  @ApiModelProperty("Additional properties to configure for Sonatype Repository Firewall")
  private String properties;

  @ApiModelProperty("Allow by default when quarantine is enabled and the IQ connection fails")
  private boolean failOpenModeEnabled;

  /**
   * Leaves every boolean false and every reference field, including timeoutSeconds, null.
   */
  public IqConnectionXo() {
  }

  /**
   * The parameter order differs from the field order, because showLink and failOpenModeEnabled
   * come last. Passing the booleans positionally in field order would therefore set the wrong
   * flags. Annotations on these parameters take effect only if method validation is applied by the
   * caller's framework.
   */
  public IqConnectionXo(
      final boolean enabled,
      @NotEmpty final String url,
      @NotNull final String authenticationType,
      final boolean useTrustStoreForUrl,
      @Min(1) @Max(3600) final Integer timeoutSeconds,
      final String properties,
      final boolean showLink,
      final boolean failOpenModeEnabled)
  {
    this.enabled = enabled;
    this.showLink = showLink;
    this.url = url;
    this.authenticationType = authenticationType;
    this.useTrustStoreForUrl = useTrustStoreForUrl;
    this.timeoutSeconds = timeoutSeconds;
    this.properties = properties;
    this.failOpenModeEnabled = failOpenModeEnabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isShowLink() {
    return showLink;
  }

  public void setShowLink(boolean showLink) {
    this.showLink = showLink;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

  public String getAuthenticationType() {
    return authenticationType;
  }

  public void setAuthenticationType(final String authenticationType) {
    this.authenticationType = authenticationType;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }

  public boolean isUseTrustStoreForUrl() {
    return useTrustStoreForUrl;
  }

  public void setUseTrustStoreForUrl(final boolean useTrustStoreForUrl) {
    this.useTrustStoreForUrl = useTrustStoreForUrl;
  }

  public Integer getTimeoutSeconds() {
    return timeoutSeconds;
  }

  public void setTimeoutSeconds(final Integer timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
  }

  public String getProperties() {
    return properties;
  }

  public void setProperties(final String properties) {
    this.properties = properties;
  }

  public boolean isFailOpenModeEnabled() {
    return failOpenModeEnabled;
  }

  public void setFailOpenModeEnabled(boolean failOpenModeEnabled) {
    this.failOpenModeEnabled = failOpenModeEnabled;
  }

  @Override
  public String toString() {
    // Produces text such as IqConnectionXo[enabled=true, showLink=false, url='...', ...]. A set
    // password always appears as '****' and an unset one as null, so the secret never reaches
    // logs, while username and properties are printed as they are.
    return new StringJoiner(", ", IqConnectionXo.class.getSimpleName() + "[", "]")
        .add("enabled=" + enabled)
        .add("showLink=" + showLink)
        .add("url='" + url + "'")
        .add("authenticationType='" + authenticationType + "'")
        .add("username='" + username + "'")
        .add("password=" + (password == null ? null : "'****'"))
        .add("useTrustStoreForUrl=" + useTrustStoreForUrl)
        .add("timeoutSeconds=" + timeoutSeconds)
        .add("properties='" + properties + "'")
        .add("failOpenModeEnabled=" + failOpenModeEnabled)
        .toString();
  }
}
