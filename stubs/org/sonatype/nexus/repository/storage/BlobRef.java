// Stand-in for the host's blob reference: the id of an asset's content in the blob store.
package org.sonatype.nexus.repository.storage;

import static com.google.common.base.Preconditions.checkNotNull;

public class BlobRef
{
  private final String blobId;

  public BlobRef(final String blobId) {
    this.blobId = checkNotNull(blobId);
  }

  public String getBlobId() {
    return blobId;
  }

  @Override
  public String toString() {
    return blobId;
  }
}
