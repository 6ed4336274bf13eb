// Stand-in for the host's nested attributes map: an attributes map whose values may be child maps.
package org.sonatype.nexus.common.collect;

import java.util.HashMap;
import java.util.Map;

public class NestedAttributesMap
    extends AttributesMap
{
  public NestedAttributesMap(final Map<String, Object> backing) {
    super(backing);
  }

  /**
   * The child map under the key, created in the backing map when absent.
   */
  @SuppressWarnings("unchecked")
  public NestedAttributesMap child(final String key) {
    Object value = backing.get(key);
    if (value == null) {
      value = new HashMap<String, Object>();
      backing.put(key, value);
    }
    return new NestedAttributesMap((Map<String, Object>) value);
  }

  public Map<String, Object> backing() {
    return backing;
  }
}
