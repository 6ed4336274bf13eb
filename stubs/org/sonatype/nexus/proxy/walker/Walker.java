// Stand-in for the host's (older) walker: walks the items of a repository through the context's processors.
package org.sonatype.nexus.proxy.walker;

public interface Walker
{
  /**
   * Calls every processor's beforeWalk, then processItem for each asset of the context's repository, then
   * afterWalk. A processor failure stops the walk and is kept as the context's stop cause; an unavailable
   * repository fails with a WalkerException caused by a RepositoryNotAvailableException.
   */
  void walk(WalkerContext context) throws WalkerException;
}
