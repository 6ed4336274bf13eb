// Stand-in for the host's (older) repository: a view of a repository of the host (its id is the repository name).
package org.sonatype.nexus.proxy.repository;

public interface Repository
{
  String getId();

  RepositoryKind getRepositoryKind();

  LocalStatus getLocalStatus();

  /**
   * This repository as the given facet, or null when it is not one.
   */
  default <T> T adaptToFacet(final Class<T> facet) {
    return facet.isInstance(this) ? facet.cast(this) : null;
  }
}
