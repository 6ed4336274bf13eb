// Stand-in for the host's marker of descriptors that carry tags.
package org.sonatype.nexus.plugins.capabilities;

import java.util.Set;

public interface Taggable
{
  Set<Tag> getTags();
}
