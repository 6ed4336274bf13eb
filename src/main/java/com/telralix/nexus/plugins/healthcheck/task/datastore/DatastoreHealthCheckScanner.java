/*
 * Provides the datastore-backed HealthCheckScanner as a ComponentSupport component; its doScan,
 * for any cancelable and repository, throws NotImplementedException instead of returning a scan
 * file.
 */
package com.telralix.nexus.plugins.healthcheck.task.datastore;

import com.telralix.nexus.plugins.healthcheck.task.HealthCheckScanner;

import java.io.File;

import org.apache.commons.lang3.NotImplementedException;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.scheduling.Cancelable;

public class DatastoreHealthCheckScanner
        extends ComponentSupport
        implements HealthCheckScanner
{
  @Override
  public File doScan(final Cancelable cancelable, final Repository repo) throws Exception {
    throw new NotImplementedException("NEXUS-25227");
  }
}
