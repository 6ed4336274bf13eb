// Stand-in for the host's transactional entry point for writes of stored metadata.
package org.sonatype.nexus.repository.transaction;

import org.sonatype.nexus.transaction.Operations;

public final class TransactionalStoreMetadata
{
  public static final Operations<RuntimeException> operation = new Operations<>();

  private TransactionalStoreMetadata() {
  }
}
