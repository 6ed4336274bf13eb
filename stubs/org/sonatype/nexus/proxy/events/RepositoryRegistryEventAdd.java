// Stand-in for the host's (older) event: a repository was added to the registry.
package org.sonatype.nexus.proxy.events;

import org.sonatype.nexus.events.Event;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;

public class RepositoryRegistryEventAdd
    implements Event<RepositoryRegistry>
{
  private final Repository repository;

  public RepositoryRegistryEventAdd(final RepositoryRegistry registry, final Repository repository) {
    this.repository = checkNotNull(repository);
  }

  public Repository getRepository() {
    return repository;
  }
}
