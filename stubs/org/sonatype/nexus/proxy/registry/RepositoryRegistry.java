// Stand-in for the host's (older) repository registry: a view of the host's repositories.
package org.sonatype.nexus.proxy.registry;

import java.util.List;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryRegistry
{
  Repository getRepository(String repositoryId) throws NoSuchRepositoryException;

  List<Repository> getRepositories();

  /**
   * The repositories that can be adapted to the given facet, adapted.
   */
  <T> List<T> getRepositoriesWithFacet(Class<T> facet);
}
