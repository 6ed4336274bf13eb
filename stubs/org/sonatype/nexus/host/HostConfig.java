// Stand-in for the host's configuration: reads the example's properties file (port, users, repositories, capabilities).
package org.sonatype.nexus.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The example host's settings; see example/host.properties for the keys. Relative paths are resolved against the
 * current folder.
 */
public class HostConfig
{
  private static final Splitter LIST = Splitter.on(',').trimResults().omitEmptyStrings();

  private final Properties properties;

  public HostConfig(final Properties properties) {
    this.properties = checkNotNull(properties);
  }

  public static HostConfig load(final Path file) {
    Properties properties = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      properties.load(in);
    }
    catch (IOException e) {
      throw new UncheckedIOException("Cannot read " + file, e);
    }
    return new HostConfig(properties);
  }

  public Properties getProperties() {
    return properties;
  }

  @Nullable
  public String get(final String key) {
    String value = properties.getProperty(key);
    return value == null ? null : value.trim();
  }

  public String get(final String key, final String defaultValue) {
    String value = get(key);
    return Strings.isNullOrEmpty(value) ? defaultValue : value;
  }

  public int getPort() {
    return Integer.parseInt(get("port", "8081"));
  }

  /**
   * The configured base URL; set but empty means none (as a host whose base URL was never set).
   */
  public String getBaseUrl() {
    String url = get("baseUrl");
    return url == null ? "http://127.0.0.1:" + getPort() : url;
  }

  public Path getWorkDir() {
    return Paths.get(get("workDir", "target/work")).toAbsolutePath();
  }

  /**
   * "content" (FirewallContributedHandler in the view chain) or "orient" (QuarantineContributedHandler).
   */
  public String getMode() {
    String mode = get("mode", "content");
    checkArgument(mode.equals("content") || mode.equals("orient"), "mode must be content or orient: %s", mode);
    return mode;
  }

  public boolean isContentMode() {
    return "content".equals(getMode());
  }

  public List<String> getUsers() {
    return LIST.splitToList(get("users", ""));
  }

  public String getUserPassword(final String user) {
    return get("user." + user + ".password", "");
  }

  public List<String> getUserPermissions(final String user) {
    return LIST.splitToList(get("user." + user + ".permissions", ""));
  }

  public List<RepositoryConfig> getRepositories() {
    List<RepositoryConfig> repositories = new ArrayList<>();
    for (String name : LIST.splitToList(get("repositories", ""))) {
      repositories.add(new RepositoryConfig(name));
    }
    return repositories;
  }

  /**
   * The IQ connection capability's properties (url, authenticationType, username, password, timeout, properties), or
   * null when no IQ URL is configured. The ';'-separated key=value pairs of iq.properties become lines.
   */
  @Nullable
  public Map<String, String> getIqCapabilityProperties() {
    if (Strings.isNullOrEmpty(get("iq.url"))) {
      return null;
    }
    Map<String, String> capability = new LinkedHashMap<>();
    capability.put("url", get("iq.url"));
    capability.put("authenticationType", get("iq.authenticationType", "USER"));
    putIfSet(capability, "username", get("iq.username"));
    putIfSet(capability, "password", get("iq.password"));
    putIfSet(capability, "timeout", get("iq.timeout"));
    String pairs = get("iq.properties", "");
    putIfSet(capability, "properties", String.join("\n", Splitter.on(';').trimResults().omitEmptyStrings()
        .splitToList(pairs)));
    return capability;
  }

  /**
   * The firewall audit capabilities: repository name to quarantine on/off, in the configured order.
   */
  public Map<String, Boolean> getFirewallAudits() {
    Map<String, Boolean> audits = new LinkedHashMap<>();
    for (String entry : LIST.splitToList(get("firewall.audit", ""))) {
      List<String> parts = Splitter.on(':').trimResults().splitToList(entry);
      audits.put(parts.get(0), parts.size() > 1 && "quarantine".equals(parts.get(1)));
    }
    return audits;
  }

  public boolean isHealthCheckEnabled() {
    return Boolean.parseBoolean(get("healthcheck.enabled", "false"));
  }

  public boolean isHealthCheckConfiguredForAll() {
    return Boolean.parseBoolean(get("healthcheck.configuredForAll", "false"));
  }

  public String getRhcUrl() {
    return get("rhc.url", "http://127.0.0.1:8090");
  }

  private static void putIfSet(final Map<String, String> map, final String key, @Nullable final String value) {
    if (!Strings.isNullOrEmpty(value)) {
      map.put(key, value);
    }
  }

  /**
   * One configured repository.
   */
  public class RepositoryConfig
  {
    private final String name;

    RepositoryConfig(final String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public String getFormat() {
      return checkNotNull(get("repository." + name + ".format"), "No format for repository %s", name);
    }

    /**
     * "proxy" or "hosted".
     */
    public String getType() {
      return get("repository." + name + ".type", "proxy");
    }

    public boolean isProxy() {
      return "proxy".equals(getType());
    }

    /**
     * A proxy's remote: a local folder.
     */
    @Nullable
    public Path getRemote() {
      String remote = get("repository." + name + ".remote");
      return Strings.isNullOrEmpty(remote) ? null : Paths.get(remote).toAbsolutePath();
    }

    /**
     * A docker proxy's remote URL (kept as an attribute only).
     */
    @Nullable
    public String getRemoteUrl() {
      return get("repository." + name + ".remoteUrl");
    }

    /**
     * A hosted repository's folder imported at start.
     */
    @Nullable
    public Path getImportFolder() {
      String folder = get("repository." + name + ".import");
      return Strings.isNullOrEmpty(folder) ? null : Paths.get(folder).toAbsolutePath();
    }
  }
}
