// Stand-in for the host's response headers.
package org.sonatype.nexus.repository.view;

import java.util.LinkedHashMap;
import java.util.Map;

public class Headers
{
  private final Map<String, String> values = new LinkedHashMap<>();

  public void set(final String name, final String value) {
    values.put(name, value);
  }

  public Map<String, String> entries() {
    return values;
  }
}
