// Stand-in for the host's database quorum service (clustered nodes).
package org.sonatype.nexus.orient.quorum;

public interface DatabaseQuorumService
{
  DatabaseQuorumStatus getQuorumStatus();
}
