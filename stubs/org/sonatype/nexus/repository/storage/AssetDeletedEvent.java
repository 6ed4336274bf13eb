// Stand-in for the host's asset deleted event (orient storage API).
package org.sonatype.nexus.repository.storage;

public class AssetDeletedEvent
    extends AssetEvent
{
  public AssetDeletedEvent(final String repositoryName, final Asset asset) {
    super(repositoryName, asset);
  }
}
