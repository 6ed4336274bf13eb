// Stand-in for the host's capability tag, a key and a value that group capability types; the host stand-in groups
// none, so nothing reads them.
package org.sonatype.nexus.plugins.capabilities;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Tag
{
  public static final String CATEGORY = "Category";

  public Tag(final String key, final String value) {
  }

  public static Tag categoryTag(final String category) {
    return new Tag(CATEGORY, category);
  }

  public static Set<Tag> tags(final Tag... tags) {
    return new LinkedHashSet<>(Arrays.asList(tags));
  }
}
