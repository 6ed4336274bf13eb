/*
 * Holds a fixed pool of daemon threads, sized by the nexus.firewall.audit.threads system property
 * (4 unless set), on which audit batches run.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.property.SystemPropertiesHelper;

/**
 * Threads that send the batches of a repository audit to IQ Server.
 */
@Named
@Singleton
public class RepositoryAuditThreadPool
{
  private final ExecutorService executor = Executors.newFixedThreadPool(
      SystemPropertiesHelper.getInteger("nexus.firewall.audit.threads", 4),
      new ThreadFactoryBuilder().setNameFormat("firewall-audit-%d").setDaemon(true).build());

  public <T> Future<T> submit(final Callable<T> task) {
    // Tasks beyond the thread count wait in the pool's unbounded queue; the returned Future gives
    // the task's result or its exception.
    return executor.submit(task);
  }
}
