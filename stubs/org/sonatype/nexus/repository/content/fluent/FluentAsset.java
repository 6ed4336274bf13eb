// Stand-in for the host's fluent asset: a content asset that can be changed in the database.
package org.sonatype.nexus.repository.content.fluent;

import org.sonatype.nexus.repository.content.Asset;

public interface FluentAsset
    extends Asset
{
  /**
   * Stores the value under the key of the asset's attributes.
   */
  FluentAsset withAttribute(String key, Object value);
}
