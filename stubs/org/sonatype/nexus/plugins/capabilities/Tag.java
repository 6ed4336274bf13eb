// Stand-in for the host's capability tag: a key and a value that group capability types.
package org.sonatype.nexus.plugins.capabilities;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

public final class Tag
{
  public static final String CATEGORY = "Category";

  private final String key;

  private final String value;

  public Tag(final String key, final String value) {
    this.key = checkNotNull(key);
    this.value = checkNotNull(value);
  }

  public static Tag categoryTag(final String category) {
    return new Tag(CATEGORY, category);
  }

  public static Set<Tag> tags(final Tag... tags) {
    return new LinkedHashSet<>(Arrays.asList(tags));
  }

  public String key() {
    return key;
  }

  public String value() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Tag && key.equals(((Tag) o).key) && value.equals(((Tag) o).value);
  }

  @Override
  public int hashCode() {
    return 31 * key.hashCode() + value.hashCode();
  }
}
