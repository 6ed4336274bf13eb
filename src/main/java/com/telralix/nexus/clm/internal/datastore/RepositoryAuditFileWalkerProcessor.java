/*
 * Implements the repository audit walker for the datastore layer, but every call to walk throws
 * NotImplementedException, so no assets are visited.
 */
package com.telralix.nexus.clm.internal.datastore;

import org.apache.commons.lang3.NotImplementedException;
import org.sonatype.nexus.repository.Repository;

/**
 * TODO: NEXUS-25213
 */
public class RepositoryAuditFileWalkerProcessor implements com.telralix.nexus.clm.internal.RepositoryAuditFileWalkerProcessor
{
  @Override
  public void walk(final Repository repo, final String evalTimestamp) throws Exception {
    throw new NotImplementedException("NEXUS-25213");
  }
}
