// Stand-in for the host's database quorum status.
package org.sonatype.nexus.orient.quorum;

public interface DatabaseQuorumStatus
{
  boolean isQuorumPresent();
}
