// Stand-in for the host's event posted when the database quorum was reset.
package org.sonatype.nexus.orient.quorum;

public class DatabaseQuorumResetEvent
{
}
