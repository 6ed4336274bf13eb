// Stand-in for the host's repeatable database migration step: run again whenever its checksum changes.
package org.sonatype.nexus.upgrade.datastore;

import java.sql.Connection;

import javax.annotation.Nullable;

public abstract class RepeatableDatabaseMigrationStep
{
  public abstract Integer getChecksum();

  /**
   * @param connection the SQL store's connection, or null when the host keeps no SQL store
   */
  public abstract void migrate(@Nullable Connection connection) throws Exception;
}
