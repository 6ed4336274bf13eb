// Stand-in for the host's base class of events about a repository.
package org.sonatype.nexus.repository;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class RepositoryEvent
{
  private final Repository repository;

  public RepositoryEvent(final Repository repository) {
    this.repository = checkNotNull(repository);
  }

  public Repository getRepository() {
    return repository;
  }
}
