// Stand-in for the host's content asset (content storage API).
package org.sonatype.nexus.repository.content;

import java.util.Optional;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

public interface Asset
{
  String path();

  NestedAttributesMap attributes();

  Optional<Component> component();

  Optional<AssetBlob> blob();
}
