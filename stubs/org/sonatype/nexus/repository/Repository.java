// Stand-in for the host's repository API.
package org.sonatype.nexus.repository;

import org.sonatype.nexus.repository.config.Configuration;

public interface Repository
{
  String getName();

  Format getFormat();

  Type getType();

  Configuration getConfiguration();

  /**
   * The repository's facet of the given type.
   */
  <T extends Facet> T facet(Class<T> type);
}
