package com.telralix.nexus.clm.internal;

import org.sonatype.nexus.repository.Repository;

/**
 * Walks the assets of a repository and audits those not yet audited since the given timestamp.
 */
public interface RepositoryAuditFileWalkerProcessor
{
  /**
   * @param repo          the repository to audit
   * @param evalTimestamp the repository's audit timestamp (epoch milliseconds, as text)
   */
  void walk(Repository repo, String evalTimestamp) throws Exception;
}
