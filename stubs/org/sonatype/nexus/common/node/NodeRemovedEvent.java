// Stand-in for the host's event posted when a node leaves the cluster.
package org.sonatype.nexus.common.node;

public class NodeRemovedEvent
{
}
