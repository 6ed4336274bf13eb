/*
 * Keeps one scheduled health check task per repository id on the Nexus scheduler, and caches
 * repository-to-task-id pairs in a map whose lock also serializes lookup, scheduling and stopping.
 * Lookups try the cached id first. If that fails, they scan every scheduled task for a
 * HealthCheckTask whose "repoId" parameter matches, and cache what they find. Scheduling adds the
 * repository's web server; stopping disables the insight scan, cancels the task and removes the
 * web server. configure records whether added repositories should get tasks, which the
 * repository-added handler reads, and can schedule tasks for existing repositories at once.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.task.HealthCheckTask;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.events.RepositoryRegistryEventAdd;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.LocalStatus;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.nexus.scheduling.NexusTask;
import org.sonatype.scheduling.NoSuchTaskException;
import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.schedules.HourlySchedule;
import org.sonatype.scheduling.schedules.Schedule;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;

@Named
@Singleton
public class HealthCheckTaskManagerImpl
    extends ComponentSupport
    implements HealthCheckTaskManager
{

  private final NexusScheduler nexusScheduler;

  private final WebServerManager webServerManager;

  private final InsightService insight;

  private final EventBus eventBus;

  private final ConfigService configService;

  private final RepositoryRegistry repositoryRegistry;

  /**
   * Cache from repository id to scheduler task id, and the lock object for getTask, scheduleTask
   * and stopTask; entries can go stale when a task leaves the scheduler, and getTaskInMem drops
   * them then.
   */
  private final Map<String, String> repoIdTaskIdMap = new HashMap<String, String>();

  /**
   * Set by configure; when true, each repository-added event may schedule a task.
   */
  private boolean configuredForNewRepositories = false;

  @Inject
  public HealthCheckTaskManagerImpl(NexusScheduler nexusScheduler, WebServerManager webServerManager,
                                    InsightService insight, EventBus eventBus, ConfigService configService,
                                    RepositoryRegistry repositoryRegistry)
  {
    this.nexusScheduler = nexusScheduler;
    this.webServerManager = webServerManager;
    this.insight = insight;
    this.eventBus = eventBus;
    // Registers this instance so the @Subscribe method on receives repository-added events.
    this.eventBus.register(this);
    this.configService = configService;
    this.repositoryRegistry = repositoryRegistry;
  }

  @Override
  public ScheduledTask<?> getTask(String repositoryId) {
    synchronized (repoIdTaskIdMap) {
      ScheduledTask<?> task = getTaskInMem(repositoryId);
      if (task != null) {
        return task;
      }

      // no task in memory, try querying for it
      final Map<String, List<ScheduledTask<?>>> taskLists = nexusScheduler.getAllTasks();
      for (List<ScheduledTask<?>> taskList : taskLists.values()) {
        for (ScheduledTask<?> taskItem : taskList) {
          if (taskItem.getTask() instanceof HealthCheckTask) {
            // Matches on the "repoId" parameter that scheduleTask sets on new tasks; the first
            // match is cached and returned.
            if (repositoryId.equals(taskItem.getTaskParams().get("repoId"))) {
              repoIdTaskIdMap.put(repositoryId, taskItem.getId());
              return taskItem;
            }
          }
        }
      }
      return null;
    }
  }

  @Override
  public List<ScheduledTask<?>> getTasks() {
    List<ScheduledTask<?>> tasks = Lists.newArrayList();

    final Map<String, List<ScheduledTask<?>>> taskLists = nexusScheduler.getAllTasks();
    for (List<ScheduledTask<?>> taskList : taskLists.values()) {
      for (ScheduledTask<?> taskItem : taskList) {
        if (taskItem.getTask() instanceof HealthCheckTask) {
          tasks.add(taskItem);
        }
      }
    }
    return tasks;
  }

  /**
   * Resolves only through the cached id; its callers hold the map lock, since a stale entry may be
   * removed here.
   */
  private ScheduledTask<?> getTaskInMem(String repositoryId) {
    try {
      String taskId = repoIdTaskIdMap.get(repositoryId);
      if (taskId == null) {
        return null;
      }
      return nexusScheduler.getTaskById(taskId);
    }
    catch (NoSuchTaskException e) {
      // no task with the given id can be resolved, not an error condition
      repoIdTaskIdMap.remove(repositoryId);
    }
    return null;
  }

  @Override
  public ScheduledTask<?> scheduleTask(final String repositoryId) {
    synchronized (repoIdTaskIdMap) {
      // first check if the task is already scheduled
      ScheduledTask<?> task = getTaskInMem(repositoryId);
      if (task != null) {
        return task;
      }


      // Nothing cached, so fall back to the scheduler scan, which caches the id of any task it
      // finds.
      task = getTask(repositoryId);

      // first run shortly after the current time, then hourly
      Calendar cal = Calendar.getInstance();
      // Example: called at 12:00:00, the first run is at 12:00:05, then hourly with no end date
      // (null).
      cal.add(Calendar.SECOND, 5); // now + 5 seconds
      Date start = cal.getTime();

      Schedule schedule = new HourlySchedule(start, null);


      if (task != null) {
        // A task found by the scan gets the new schedule and is reset instead of being created
        // again.
        updateTaskSchedule(repositoryId, schedule, true);

      }
      else {
        // schedule the task, subsequent calls to query for it should find it
        NexusTask<?> nexusTask = nexusScheduler.createTaskInstance(HealthCheckTask.class);
        nexusTask.addParameter("repoId", repositoryId);
        task = nexusScheduler.schedule("Health Check: " + repositoryId, nexusTask, schedule);
        log.debug("Starting task '{}'", task.getName());

        // Cached right away so later calls resolve it through getTaskInMem without a scan.
        repoIdTaskIdMap.put(repositoryId, task.getId());
      }

      // Reached for both found and newly created tasks; a task already in the cache returns
      // earlier without this call.
      webServerManager.addWebServer(repositoryId);
      log.info("Enabled health check for repository {}", repositoryId);
      return task;
    }
  }

  @Override
  public void stopTask(String repositoryId) {
    synchronized (repoIdTaskIdMap) {
      ScheduledTask<?> task = getTask(repositoryId);
      if (task != null) {
        log.debug("Stopping task '{}'", task.getName());
        // The mapping is dropped before the scan is disabled and the task cancelled; an
        // IOException from disableScan is only logged and does not stop the cancel.
        repoIdTaskIdMap.remove(repositoryId);
        try {
          insight.disableScan(repositoryId);
        }
        catch (IOException e) {
          log.warn("Unable to unsubscribe health check for repository {}", repositoryId, e);
        }
        task.cancel();

        webServerManager.removeWebServer(repositoryId);

        log.info("Disabled health check for repository {}", repositoryId);
      }
    }
  }

  @Override
  public void updateTaskSchedule(String repositoryId, Schedule schedule, boolean reset) {
    // getTask takes the map lock itself; when called from scheduleTask the lock is already held,
    // and Java monitors are reentrant.
    ScheduledTask<?> task = getTask(repositoryId);
    if (task != null) {
      updateTaskSchedule(task, schedule, reset);
    }
  }

  private void updateTaskSchedule(ScheduledTask<?> task, Schedule schedule, boolean reset) {
    log.debug("Updating schedule of task '{}'", task.getName());
    task.setSchedule(schedule);
    // The schedule is set on the task first, then the scheduler is told to apply it; reset follows
    // only when asked.
    nexusScheduler.updateSchedule(task);
    if (reset) {
      task.reset();
    }
  }

  @Override
  public void refreshTaskSchedules() {
    final Map<String, List<ScheduledTask<?>>> taskLists = nexusScheduler.getAllTasks();
    // All health check tasks get the same first run, ten seconds from now, then run hourly; at
    // 12:00:00 each next runs at 12:00:10.
    final Date next = new Date(System.currentTimeMillis() + 10 * 1000L);
    for (List<ScheduledTask<?>> taskList : taskLists.values()) {
      for (ScheduledTask<?> taskItem : taskList) {
        // Each matching task is told to force a delta check before its schedule is replaced and
        // reset.
        if (taskItem.getTask() instanceof HealthCheckTask) {
          ((HealthCheckTask) taskItem.getTask()).forceDeltaCheck();
          updateTaskSchedule(taskItem, new HourlySchedule(next, null), true);
        }
      }
    }
  }

  @Override
  public void removeDuplicates() {
    // iterate over all scheduled tasks and determine if there are any duplicates
    final Map<String, List<ScheduledTask<?>>> taskLists = nexusScheduler.getAllTasks();
    // we only care about health check tasks
    final Map<String, Object> tasksByRepoId = new HashMap<String, Object>();
    for (List<ScheduledTask<?>> tasks : taskLists.values()) {
      for (ScheduledTask<?> task : tasks) {
        if (task.getTask() instanceof HealthCheckTask) {
          // The first task seen for a repoId is kept and each later one is cancelled; with tasks
          // A, B, C for one repository in that order, A stays and B and C are cancelled.
          Object previous = tasksByRepoId.put(task.getTaskParams().get("repoId"), task);
          if (previous != null) {
            log.debug("Stopping duplicate task '{}'", task.getName());
            task.cancel();
          }
        }
      }
    }
  }

  @Override
  public void configure(boolean configuredForNewRepositories, boolean configuredForExistingRepositories) {
    this.configuredForNewRepositories = configuredForNewRepositories;

    // Existing repositories pass initializing as true, so those already configured still qualify.
    if (configuredForExistingRepositories) {
      for (Repository repository : repositoryRegistry.getRepositories()) {
        maybeScheduleTask(repository, true);
      }
    }
  }

  @Override
  public boolean isConfiguredForNewRepositories() {
    return configuredForNewRepositories;
  }

  @Subscribe
  public void on(final RepositoryRegistryEventAdd evt) {
    // initializing is false here, so a repository already marked configured is skipped.
    if (configuredForNewRepositories) {
      maybeScheduleTask(evt.getRepository(), false);
    }
  }

  /**
   * Qualifies when HealthCheckTask supports the repository, it is in service, it has no task, and
   * it is either initializing or not yet configured.
   */
  private boolean isCandidateRepository(final Repository repository, boolean initializing) {
    final MavenRepository mavenRepository = repository.adaptToFacet(MavenRepository.class);
    final String repositoryId = repository.getId();
    final boolean alreadyConfigured = configService.isConfigured(repositoryId);
    final boolean inService = repository.getLocalStatus().equals(LocalStatus.IN_SERVICE);
    final boolean isSupported = HealthCheckTask.isSupported(repository);

    if (log.isDebugEnabled()) {
      log.debug("Checking repository: {}", repositoryId);
      log.debug(" Is supported repository: {}", isSupported);
      log.debug(" Is mavenRepository: {}", (null != mavenRepository));
      log.debug(" Is initializing: {}", initializing);
      log.debug(" Is configured already: {}", alreadyConfigured);
      log.debug(" Is in service: {}", inService);
      log.debug(" Has existing task: {}", (null != getTask(repositoryId)));
    }

    // Example: a supported, in-service, already configured repository with no task qualifies
    // during configure but not on an add event.
    return isSupported && (initializing || !alreadyConfigured)
        && inService && getTask(repositoryId) == null;
  }

  private void maybeScheduleTask(final Repository repository, final boolean initializing) {
    if (isCandidateRepository(repository, initializing)) {
      scheduleTask(repository.getId());
      // Marked enabled in the config service only after its task is scheduled.
      configService.setEnabled(repository.getId(), true);
    }
  }
}
