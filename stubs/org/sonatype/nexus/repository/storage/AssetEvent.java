// Stand-in for the host's asset events (orient storage API): posted after an asset is created or deleted.
package org.sonatype.nexus.repository.storage;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class AssetEvent
{
  private final String repositoryName;

  private final Asset asset;

  protected AssetEvent(final String repositoryName, final Asset asset) {
    this.repositoryName = checkNotNull(repositoryName);
    this.asset = checkNotNull(asset);
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public Asset getAsset() {
    return asset;
  }
}
