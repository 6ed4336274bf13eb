package com.telralix.nexus.clm.internal;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Retry decisions for one audit request: up to {@link #MAX_RETRIES} retries, waiting before each
 * one, the wait doubling from one second.
 */
@Named
public class AuditRetryStrategy
    extends ComponentSupport
{
  static final int MAX_RETRIES = 5;

  private static final long INITIAL_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);

  private int retries;

  private long delayMillis = INITIAL_DELAY_MILLIS;

  /**
   * Waits before the next attempt and returns true, or returns false when the retries are used up
   * or the wait is interrupted.
   */
  public boolean retryRequest(final Exception e) {
    if (retries >= MAX_RETRIES) {
      return false;
    }
    retries++;
    log.warn("Audit request failed, retry {} of {} in {} ms: {}", retries, MAX_RETRIES, delayMillis, e.getMessage());
    try {
      Thread.sleep(delayMillis);
    }
    catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      return false;
    }
    delayMillis *= 2;
    return true;
  }
}
