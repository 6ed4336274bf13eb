// Stand-in for the host's (older) failure: the repository is out of service.
package org.sonatype.nexus.proxy;

import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryNotAvailableException
    extends Exception
{
  public RepositoryNotAvailableException(final Repository repository) {
    super("Repository with ID=\"" + repository.getId() + "\" is not available");
  }
}
