// Stand-in for the host's blob: an asset's content, of which callers read the metrics.
package org.sonatype.nexus.repository.storage;

import org.joda.time.DateTime;

import static com.google.common.base.Preconditions.checkNotNull;

public class Blob
{
  private final Metrics metrics;

  public Blob(final DateTime creationTime) {
    this.metrics = new Metrics(checkNotNull(creationTime));
  }

  public Metrics getMetrics() {
    return metrics;
  }

  public static class Metrics
  {
    private final DateTime creationTime;

    Metrics(final DateTime creationTime) {
      this.creationTime = creationTime;
    }

    public DateTime getCreationTime() {
      return creationTime;
    }
  }
}
