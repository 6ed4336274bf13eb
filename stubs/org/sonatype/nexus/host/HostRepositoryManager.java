// Stand-in for the host's repository manager: the repositories by name, seen through both the newer
// RepositoryManager and the older RepositoryRegistry.
package org.sonatype.nexus.host;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventAdd;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Adding a repository records it in the config database (with its configuration's attributes, kept there by
 * {@link #update}), imports a hosted repository's folder and posts
 * {@link RepositoryRegistryEventAdd}. The blob store is the work folder's "blobs" folder.
 */
public class HostRepositoryManager
    extends ComponentSupport
    implements RepositoryManager, RepositoryRegistry
{
  private final HostDatabases databases;

  private final EventManager eventManager;

  private final Path blobDirectory;

  private final Map<String, HostRepository> repositories = new ConcurrentHashMap<>();

  private final List<String> names = new ArrayList<>();

  public HostRepositoryManager(final HostDatabases databases,
                               final EventManager eventManager,
                               final HostDirectories directories)
  {
    this.databases = checkNotNull(databases);
    this.eventManager = checkNotNull(eventManager);
    this.blobDirectory = directories.getWorkDirectory("blobs").toPath().toAbsolutePath();
  }

  /**
   * Creates the configured repository (a hosted one with its import folder imported) and adds it.
   */
  public HostRepository add(final HostConfig.RepositoryConfig config) throws IOException {
    HostRepository repository = new HostRepository(config.getName(), config.getFormat(), config.isProxy(),
        config.getRemote(), config.getRemoteUrl(), databases, blobDirectory, eventManager);
    Path importFolder = config.getImportFolder();
    add(repository);
    if (!config.isProxy() && importFolder != null) {
      repository.storage().importFolder(importFolder);
    }
    return repository;
  }

  /**
   * Adds the repository, records it in the config database and posts {@link RepositoryRegistryEventAdd}.
   */
  public synchronized void add(final HostRepository repository) {
    checkArgument(!repositories.containsKey(repository.getName()), "Repository %s exists", repository.getName());
    // the attributes stored by an earlier run; those set from the config file win
    databases.addRepository(repository.getName()).forEach(repository.getConfiguration().getAttributes()::putIfAbsent);
    repositories.put(repository.getName(), repository);
    names.add(repository.getName());
    log.info("added repository {} ({} {})", repository.getName(), repository.getFormat(), repository.getType());
    eventManager.post(new RepositoryRegistryEventAdd(this, repository.asLegacy()));
  }

  @Override
  @Nullable
  public HostRepository get(final String name) {
    return repositories.get(name);
  }

  /**
   * The repositories in the order they were added.
   */
  @Override
  public synchronized List<HostRepository> browse() {
    List<HostRepository> result = new ArrayList<>();
    names.forEach(name -> result.add(repositories.get(name)));
    return result;
  }

  @Override
  public void update(final org.sonatype.nexus.repository.config.Configuration configuration) {
    databases.saveRepositoryAttributes(configuration.getRepositoryName(), configuration.getAttributes());
  }

  @Override
  public Repository getRepository(final String repositoryId) throws NoSuchRepositoryException {
    HostRepository repository = repositories.get(repositoryId);
    if (repository == null) {
      throw new NoSuchRepositoryException(repositoryId);
    }
    return repository.asLegacy();
  }

  @Override
  public List<Repository> getRepositories() {
    List<Repository> result = new ArrayList<>();
    browse().forEach(repository -> result.add(repository.asLegacy()));
    return result;
  }

  @Override
  public <T> List<T> getRepositoriesWithFacet(final Class<T> facet) {
    List<T> result = new ArrayList<>();
    for (Repository repository : getRepositories()) {
      T adapted = repository.adaptToFacet(facet);
      if (adapted != null) {
        result.add(adapted);
      }
    }
    return result;
  }
}
