// Stand-in for the host's node: one node, not clustered, with a stable id kept in the work folder.
package org.sonatype.nexus.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.common.node.NodeAccess;

/**
 * The node id is read from {@code <work>/node-id}, written there with a new random id on first start.
 */
public class HostNode
    implements NodeAccess, DeploymentAccess
{
  private final String id;

  public HostNode(final Path workDirectory) throws IOException {
    Path file = workDirectory.resolve("node-id");
    if (Files.exists(file)) {
      id = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
    }
    else {
      Files.createDirectories(workDirectory);
      id = UUID.randomUUID().toString().toUpperCase();
      Files.write(file, id.getBytes(StandardCharsets.UTF_8));
    }
  }

  @Override
  public boolean isClustered() {
    return false;
  }

  /**
   * The only node is the oldest one.
   */
  @Override
  public boolean isOldestNode() {
    return true;
  }

  @Override
  public String getId() {
    return id;
  }
}
