// Stand-in for the host's repository manager: the repositories by name.
package org.sonatype.nexus.repository.manager;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;

public interface RepositoryManager
{
  @Nullable
  Repository get(String name);

  /**
   * Stores the changed configuration of a repository (it outlives a restart).
   */
  void update(Configuration configuration);
}
