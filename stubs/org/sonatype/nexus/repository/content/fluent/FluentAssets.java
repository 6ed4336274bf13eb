// Stand-in for the host's fluent asset API: the assets of one repository.
package org.sonatype.nexus.repository.content.fluent;

public interface FluentAssets
{
  FluentAssetBuilder path(String path);
}
