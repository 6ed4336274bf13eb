/*
 * Runs as a database migration step that queues the task with type id
 * "firewall.quarantine.timestamp.reset" to run after startup, creating its configuration through
 * the task scheduler and passing it to the post-startup scheduler.
 */
package com.telralix.nexus.clm.internal.migration.datastore;

import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.scheduling.PostStartupTaskScheduler;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.upgrade.datastore.RepeatableDatabaseMigrationStep;

/**
 * Schedules the firewall quarantine timestamp reset task to run after startup.
 */
@Named
@Singleton
public class FirewallQuarantineTimestampUpgradeStep
    extends RepeatableDatabaseMigrationStep
{
  private static final int RUN_ONCE = 1;

  private final PostStartupTaskScheduler postStartupTaskScheduler;

  private final TaskScheduler taskScheduler;

  @Inject
  public FirewallQuarantineTimestampUpgradeStep(
      final PostStartupTaskScheduler postStartupTaskScheduler,
      final TaskScheduler taskScheduler)
  {
    this.postStartupTaskScheduler = postStartupTaskScheduler;
    this.taskScheduler = taskScheduler;
  }

  @Override
  public Integer getChecksum() {
    // Returns the fixed value 1 on every call, so this step's reported checksum never changes.
    return RUN_ONCE;
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // The connection is unused, so the reset work happens later as a task and not inside this
    // migration.
    postStartupTaskScheduler.schedule(taskScheduler.createTaskConfigurationInstance("firewall.quarantine.timestamp.reset"));
  }
}
