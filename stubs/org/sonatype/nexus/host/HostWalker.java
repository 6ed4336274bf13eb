// Stand-in for the host's (older) walker: walks the assets of a repository through the context's processors.
package org.sonatype.nexus.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
 * Reads the assets by name, a page at a time, and pauses between items as the throttle controller says.
 */
public class HostWalker
    extends ComponentSupport
    implements Walker
{
  private static final int PAGE_SIZE = 100;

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
      String lastName = null;
      while (!context.isStopped()) {
        List<Asset> page = page(repository, lastName);
        if (page.isEmpty()) {
          break;
        }
        for (Asset asset : page) {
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
        lastName = page.get(page.size() - 1).name();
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

  private List<Asset> page(final HostRepository repository, final String lastName) {
    try (StorageTx tx = repository.facet(StorageFacet.class).txSupplier().get()) {
      List<Asset> assets = new ArrayList<>();
      tx.findAssets(lastName == null ? null : "name > :lastName", Collections.singletonMap("lastName", lastName),
          Collections.singleton(repository), "ORDER BY name ASC LIMIT " + PAGE_SIZE).forEach(assets::add);
      return assets;
    }
  }
}
