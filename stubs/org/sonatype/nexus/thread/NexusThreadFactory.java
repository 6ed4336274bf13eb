// Stand-in for the host's thread factory: named threads with a priority and daemon flag.
package org.sonatype.nexus.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NexusThreadFactory
    implements ThreadFactory
{
  private final String namePrefix;

  private final int priority;

  private final boolean daemon;

  private final AtomicInteger threadNumber = new AtomicInteger(1);

  /**
   * Threads are named {@code <poolId>-<name>-<n>}.
   */
  public NexusThreadFactory(final String poolId, final String name, final int priority, final boolean daemon) {
    this.namePrefix = poolId + "-" + name + "-";
    this.priority = priority;
    this.daemon = daemon;
  }

  @Override
  public Thread newThread(final Runnable runnable) {
    Thread thread = new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
    thread.setPriority(priority);
    thread.setDaemon(daemon);
    return thread;
  }
}
