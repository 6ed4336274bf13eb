// Stand-in for the host's scheduler: runs tasks on a ScheduledExecutorService at the times their schedules give.
package org.sonatype.nexus.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.nexus.scheduling.NexusTask;
import org.sonatype.nexus.scheduling.PostStartupTaskScheduler;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.sonatype.scheduling.NoSuchTaskException;
import org.sonatype.scheduling.ScheduledTask;
import org.sonatype.scheduling.TaskInterruptedException;
import org.sonatype.scheduling.schedules.Schedule;
import org.sonatype.nexus.thread.NexusThreadFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * One scheduler behind every scheduler API of the host. Task objects come from the factories registered per task
 * type id; a task class's type id is its {@code @Named} value.
 */
public class HostScheduler
    extends ComponentSupport
    implements NexusScheduler, TaskScheduler, PostStartupTaskScheduler
{
  private final ScheduledExecutorService executor =
      Executors.newScheduledThreadPool(4, new NexusThreadFactory("host", "tasks", Thread.NORM_PRIORITY, true));

  private final Map<String, Supplier<?>> factories = new ConcurrentHashMap<>();

  private final Map<String, Entry<?>> tasks = new LinkedHashMap<>();

  private final AtomicLong ids = new AtomicLong();

  private final List<TaskConfiguration> postStartup = new ArrayList<>();

  private boolean started;

  public void registerTaskFactory(final String typeId, final Supplier<?> factory) {
    factories.put(checkNotNull(typeId), checkNotNull(factory));
  }

  @Override
  public <T> T createTaskInstance(final Class<T> taskType) {
    return taskType.cast(newTask(taskType.getAnnotation(Named.class).value()));
  }

  @Override
  public <T> ScheduledTask<T> schedule(final String name, final NexusTask<T> task, final Schedule schedule) {
    Entry<T> entry = new Entry<>(String.valueOf(ids.incrementAndGet()), name, typeIdOf(task), task, schedule);
    synchronized (tasks) {
      tasks.put(entry.getId(), entry);
    }
    entry.plan();
    log.debug("Scheduled task {} '{}'", entry.getId(), name);
    return entry;
  }

  @Override
  public <T> ScheduledTask<T> updateSchedule(final ScheduledTask<T> task) {
    ((Entry<T>) task).plan();
    return task;
  }

  @Override
  public ScheduledTask<?> getTaskById(final String id) throws NoSuchTaskException {
    synchronized (tasks) {
      Entry<?> entry = tasks.get(id);
      if (entry == null) {
        throw new NoSuchTaskException(id);
      }
      return entry;
    }
  }

  @Override
  public Map<String, List<ScheduledTask<?>>> getAllTasks() {
    Map<String, List<ScheduledTask<?>>> result = new LinkedHashMap<>();
    synchronized (tasks) {
      for (Entry<?> entry : tasks.values()) {
        result.computeIfAbsent(entry.typeId, k -> new ArrayList<>()).add(entry);
      }
    }
    return result;
  }

  @Override
  public TaskConfiguration createTaskConfigurationInstance(final String typeId) {
    return new TaskConfiguration(typeId);
  }

  /**
   * Keeps the request until {@link #runPostStartup()}; after that, runs it at once in the background.
   */
  @Override
  public void schedule(final TaskConfiguration configuration) {
    synchronized (postStartup) {
      if (!started) {
        log.info("Task {} will run after start-up", configuration.getTypeId());
        postStartup.add(configuration);
        return;
      }
    }
    executor.submit(() -> runPostStartupTask(configuration));
  }

  /**
   * Called by the host once it has started: runs the tasks requested for after start-up.
   */
  public void runPostStartup() {
    List<TaskConfiguration> configurations;
    synchronized (postStartup) {
      started = true;
      configurations = new ArrayList<>(postStartup);
      postStartup.clear();
    }
    for (TaskConfiguration configuration : configurations) {
      executor.submit(() -> runPostStartupTask(configuration));
    }
  }

  /**
   * Runs a new task of the given type now with the given settings and waits for it; returns its result.
   */
  public Object runNow(final String typeId, final Map<String, String> settings) throws Exception {
    TaskConfiguration configuration = createTaskConfigurationInstance(typeId);
    settings.forEach(configuration::setString);
    Object task = newTask(typeId);
    if (task instanceof NexusTask) {
      settings.forEach(((NexusTask<?>) task)::addParameter);
    }
    log.info("Running task {} {}", typeId, settings);
    try {
      return executor.submit(() -> call(task, configuration, new AtomicBoolean())).get();
    }
    catch (ExecutionException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }

  public void shutdown() {
    executor.shutdownNow();
  }

  private void runPostStartupTask(final TaskConfiguration configuration) {
    if (!factories.containsKey(configuration.getTypeId())) {
      log.warn("Cannot run task {} after start-up: no such task type is registered", configuration.getTypeId());
      return;
    }
    try {
      log.info("Running task {} after start-up", configuration.getTypeId());
      call(newTask(configuration.getTypeId()), configuration, new AtomicBoolean());
    }
    catch (Exception e) {
      log.warn("Task {} failed", configuration.getTypeId(), e);
    }
  }

  private Object newTask(final String typeId) {
    Supplier<?> factory = factories.get(typeId);
    checkArgument(factory != null, "No task type registered with id %s", typeId);
    return factory.get();
  }

  private static String typeIdOf(final Object task) {
    return task.getClass().getAnnotation(Named.class).value();
  }

  /**
   * Calls the task with the given cancel flag visible to CancelableHelper/TaskUtil in this thread.
   */
  private static Object call(final Object task, final TaskConfiguration configuration, final AtomicBoolean canceled)
      throws Exception
  {
    if (task instanceof TaskSupport) {
      ((TaskSupport) task).configure(configuration);
      return ((TaskSupport) task).call();
    }
    CancelableHelper.set(canceled);
    try {
      return ((Callable<?>) task).call();
    }
    finally {
      CancelableHelper.remove();
    }
  }

  /**
   * A scheduled task: one pending run at a time, planned from its schedule; while it runs, a new plan waits until
   * the run is over.
   */
  private class Entry<T>
      implements ScheduledTask<T>
  {
    private final String id;

    private final String name;

    private final String typeId;

    private final NexusTask<T> task;

    private final AtomicBoolean canceled = new AtomicBoolean();

    private Schedule schedule;

    private ScheduledFuture<?> future;

    private boolean running;

    private boolean removed;

    private Entry(final String id, final String name, final String typeId, final NexusTask<T> task,
                  final Schedule schedule)
    {
      this.id = id;
      this.name = name;
      this.typeId = typeId;
      this.task = checkNotNull(task);
      this.schedule = checkNotNull(schedule);
    }

    @Override
    public String getId() {
      return id;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Callable<T> getTask() {
      return task;
    }

    @Override
    public Map<String, String> getTaskParams() {
      return task.getParameters();
    }

    @Override
    public synchronized void setSchedule(final Schedule schedule) {
      this.schedule = checkNotNull(schedule);
    }

    @Override
    public void reset() {
      plan();
    }

    @Override
    public void cancel() {
      synchronized (tasks) {
        tasks.remove(id);
      }
      synchronized (this) {
        removed = true;
        canceled.set(true);
        if (future != null) {
          future.cancel(false);
        }
      }
      log.debug("Canceled task {} '{}'", id, name);
    }

    /**
     * Replaces the pending run with the schedule's next run after now (none when the schedule has ended).
     */
    private synchronized void plan() {
      if (removed || running) {
        return;
      }
      if (future != null) {
        future.cancel(false);
        future = null;
      }
      Date next = schedule.getNextRun(new Date());
      if (next != null) {
        long delay = Math.max(0, next.getTime() - System.currentTimeMillis());
        future = executor.schedule(this::run, delay, TimeUnit.MILLISECONDS);
        log.debug("Task {} '{}' runs next at {}", id, name, next);
      }
    }

    private void run() {
      synchronized (this) {
        if (removed) {
          return;
        }
        running = true;
      }
      try {
        call(task, null, canceled);
      }
      catch (TaskInterruptedException | org.sonatype.nexus.scheduling.TaskInterruptedException e) {
        log.info("Task {} '{}' was stopped: {}", id, name, e.toString());
      }
      catch (Exception e) {
        log.warn("Task {} '{}' failed", id, name, e);
      }
      finally {
        synchronized (this) {
          running = false;
        }
        plan();
      }
    }
  }
}
