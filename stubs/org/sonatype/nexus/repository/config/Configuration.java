// Stand-in for the host's repository configuration: named attribute maps ("proxy", "httpclient"...).
package org.sonatype.nexus.repository.config;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public class Configuration
{
  private final String repositoryName;

  private final NestedAttributesMap attributes = new NestedAttributesMap(new HashMap<>());

  public Configuration(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  /**
   * The attributes under the key, created empty when absent.
   */
  public NestedAttributesMap attributes(final String key) {
    return attributes.child(key);
  }

  /**
   * Every attribute map by its key.
   */
  public Map<String, Object> getAttributes() {
    return attributes.backing();
  }
}
