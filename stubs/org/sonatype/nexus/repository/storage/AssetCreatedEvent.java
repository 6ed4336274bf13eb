// Stand-in for the host's asset created event (orient storage API).
package org.sonatype.nexus.repository.storage;

public class AssetCreatedEvent
    extends AssetEvent
{
  public AssetCreatedEvent(final String repositoryName, final Asset asset) {
    super(repositoryName, asset);
  }
}
