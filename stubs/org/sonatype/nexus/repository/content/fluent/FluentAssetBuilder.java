// Stand-in for the host's fluent asset builder: finds the asset at a path.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Optional;

public interface FluentAssetBuilder
{
  Optional<FluentAsset> find();
}
