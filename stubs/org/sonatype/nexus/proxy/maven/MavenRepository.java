// Stand-in for the host's (older) view of a maven repository.
package org.sonatype.nexus.proxy.maven;

import org.sonatype.nexus.proxy.repository.Repository;

public interface MavenRepository
    extends Repository
{
  RepositoryPolicy getRepositoryPolicy();
}
