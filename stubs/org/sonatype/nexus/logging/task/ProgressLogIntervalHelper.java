// Stand-in for the host's progress logger: logs a progress message at most once per interval.
package org.sonatype.nexus.logging.task;

import org.slf4j.Logger;

import static com.google.common.base.Preconditions.checkNotNull;

public class ProgressLogIntervalHelper
    implements AutoCloseable
{
  private final Logger logger;

  private final long intervalMillis;

  private long lastLogged;

  public ProgressLogIntervalHelper(final Logger logger, final int intervalSeconds) {
    this.logger = checkNotNull(logger);
    this.intervalMillis = intervalSeconds * 1000L;
    this.lastLogged = System.currentTimeMillis();
  }

  /**
   * Logs the message at INFO when the interval has passed since the last logged one; otherwise drops it.
   */
  public void info(final String message, final Object... args) {
    long now = System.currentTimeMillis();
    if (now - lastLogged >= intervalMillis) {
      lastLogged = now;
      logger.info(message, args);
    }
  }

  @Override
  public void close() {
    // nothing held
  }
}
