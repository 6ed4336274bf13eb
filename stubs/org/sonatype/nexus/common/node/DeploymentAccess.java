// Stand-in for the host's deployment access (the id of this deployment).
package org.sonatype.nexus.common.node;

public interface DeploymentAccess
{
  String getId();
}
