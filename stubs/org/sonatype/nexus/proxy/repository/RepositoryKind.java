// Stand-in for the host's (older) repository kind: the facets a repository offers.
package org.sonatype.nexus.proxy.repository;

import java.util.Arrays;
import java.util.List;

public class RepositoryKind
{
  private final List<Class<?>> facets;

  public RepositoryKind(final Class<?>... facets) {
    this.facets = Arrays.asList(facets);
  }

  public boolean isFacetAvailable(final Class<?> facet) {
    for (Class<?> available : facets) {
      if (facet.isAssignableFrom(available)) {
        return true;
      }
    }
    return false;
  }
}
