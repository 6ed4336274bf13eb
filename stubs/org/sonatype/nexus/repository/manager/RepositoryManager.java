// Stand-in for the host's repository manager: the repositories by name, and all of them.
package org.sonatype.nexus.repository.manager;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;

public interface RepositoryManager
{
  @Nullable
  Repository get(String name);

  Iterable<? extends Repository> browse();

  /**
   * Stores the changed configuration of a repository (it outlives a restart).
   */
  void update(Configuration configuration);
}
