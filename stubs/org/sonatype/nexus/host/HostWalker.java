// Stand-in for the host's (older) walker: walks the assets of a repository through the context's processors.
package org.sonatype.nexus.host;

import java.util.Collections;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.proxy.RepositoryNotAvailableException;
import org.sonatype.nexus.proxy.repository.LocalStatus;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerException;
import org.sonatype.nexus.proxy.walker.WalkerProcessor;
import org.sonatype.nexus.proxy.walker.WalkerThrottleController;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Reads the assets by name and pauses between items as the throttle controller says.
 */
public class HostWalker
    extends ComponentSupport
    implements Walker
{
  private final HostRepositoryManager repositories;

  public HostWalker(final HostRepositoryManager repositories) {
    this.repositories = checkNotNull(repositories);
  }

  @Override
  public void walk(final WalkerContext context) throws WalkerException {
    org.sonatype.nexus.proxy.repository.Repository view = context.getRepository();
    HostRepository repository = repositories.get(view.getId());
    if (repository == null || !LocalStatus.IN_SERVICE.equals(view.getLocalStatus())) {
      throw new WalkerException("Cannot walk repository " + view.getId(), new RepositoryNotAvailableException(view));
    }
    WalkerThrottleController throttle = context.getThrottleController();
    if (throttle != null) {
      throttle.walkStarted(context);
    }
    try {
      for (WalkerProcessor processor : context.getProcessors()) {
        processor.beforeWalk(context, repository);
      }
      long processed = 0;
      for (Asset asset : assets(repository)) {
        if (context.isStopped()) {
          break;
        }
        for (WalkerProcessor processor : context.getProcessors()) {
          processor.processItem(context, repository, asset);
        }
        processed++;
        if (throttle != null) {
          long pause = throttle.throttleTime(processed);
          if (pause > 0) {
            Thread.sleep(pause);
          }
        }
      }
      if (!context.isStopped()) {
        for (WalkerProcessor processor : context.getProcessors()) {
          processor.afterWalk(context, repository);
        }
      }
      log.debug("Walked {} assets of repository {}", processed, repository.getName());
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      context.stop(e);
    }
    catch (Exception e) {
      context.stop(e);
    }
  }

  private Iterable<Asset> assets(final HostRepository repository) {
    try (StorageTx tx = repository.facet(StorageFacet.class).txSupplier().get()) {
      return tx.findAssets(null, null, Collections.singleton(repository), "ORDER BY name ASC");
    }
  }
}
