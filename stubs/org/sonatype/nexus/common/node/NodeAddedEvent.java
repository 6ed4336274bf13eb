// Stand-in for the host's event posted when a node joins the cluster.
package org.sonatype.nexus.common.node;

public class NodeAddedEvent
{
}
