// Stand-in for the host's content asset blob: facts about an asset's stored content.
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;

public interface AssetBlob
{
  OffsetDateTime blobCreated();
}
