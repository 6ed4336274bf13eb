// Stand-in for the host's storage facet: opens storage transactions on a repository's component database.
package org.sonatype.nexus.repository.storage;

import java.util.function.Supplier;

import org.sonatype.nexus.repository.Facet;

public interface StorageFacet
    extends Facet
{
  /**
   * Each call opens a new transaction (not yet begun); the caller closes it.
   */
  Supplier<StorageTx> txSupplier();
}
