// Stand-in for the host's storage bucket: the part of the component database that holds one repository.
package org.sonatype.nexus.repository.storage;

import static com.google.common.base.Preconditions.checkNotNull;

public class Bucket
{
  private final String repositoryName;

  public Bucket(final String repositoryName) {
    this.repositoryName = checkNotNull(repositoryName);
  }

  public String getRepositoryName() {
    return repositoryName;
  }
}
