// Stand-in for the host's (older) walker callbacks; the walked items are the assets of the repository behind the view.
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;

public interface WalkerProcessor
{
  void beforeWalk(WalkerContext context, Repository repository) throws Exception;

  void processItem(WalkerContext context, Repository repository, Asset asset) throws Exception;

  void afterWalk(WalkerContext context, Repository repository) throws Exception;
}
