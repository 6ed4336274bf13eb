// Stand-in for the host's repository configuration: named attribute maps ("proxy", "httpclient"...).
package org.sonatype.nexus.repository.config;

import java.util.HashMap;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public class Configuration
{
  private final NestedAttributesMap attributes = new NestedAttributesMap(new HashMap<>());

  /**
   * The attributes under the key, created empty when absent.
   */
  public NestedAttributesMap attributes(final String key) {
    return attributes.child(key);
  }
}
