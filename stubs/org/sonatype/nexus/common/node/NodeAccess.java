// Stand-in for the host's node access (cluster membership of this node).
package org.sonatype.nexus.common.node;

public interface NodeAccess
{
  boolean isClustered();

  boolean isOldestNode();

  String getId();
}
