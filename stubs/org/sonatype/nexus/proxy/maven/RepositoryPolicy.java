// Stand-in for the host's (older) maven version policy of a repository.
package org.sonatype.nexus.proxy.maven;

public enum RepositoryPolicy
{
  RELEASE, SNAPSHOT, MIXED
}
