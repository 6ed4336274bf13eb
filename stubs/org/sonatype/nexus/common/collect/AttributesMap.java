// Stand-in for the host's attributes map: named values over a backing map.
package org.sonatype.nexus.common.collect;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class AttributesMap
{
  protected final Map<String, Object> backing;

  public AttributesMap() {
    this(new HashMap<>());
  }

  public AttributesMap(final Map<String, Object> backing) {
    this.backing = checkNotNull(backing);
  }

  @Nullable
  public Object get(final String key) {
    return backing.get(key);
  }

  @Nullable
  public <T> T get(final String key, final Class<T> type) {
    return type.cast(backing.get(key));
  }

  /**
   * A value stored under its type's name.
   */
  @Nullable
  public <T> T get(final Class<T> type) {
    return get(type.getName(), type);
  }

  @Nullable
  public Object set(final String key, @Nullable final Object value) {
    return value == null ? backing.remove(key) : backing.put(key, value);
  }

  @Nullable
  public Object remove(final String key) {
    return backing.remove(key);
  }

  public boolean contains(final String key) {
    return backing.containsKey(key);
  }
}
