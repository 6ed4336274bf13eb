// Stand-in for the host's transaction API: a database transaction that a unit of work runs in.
package org.sonatype.nexus.transaction;

public interface Transaction
    extends AutoCloseable
{
  void begin();

  void commit();

  void rollback();

  boolean isActive();

  @Override
  void close();
}
