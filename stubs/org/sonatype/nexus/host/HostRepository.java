// Stand-in for the host's repository: name, format, type, configuration attributes and facets, and its older view.
package org.sonatype.nexus.host;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.orient.maven.MavenFacet;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.repository.LocalStatus;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.RepositoryKind;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.maven.MavenPathParser;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.types.ProxyType;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A proxy's remote is a local folder (its "proxy" attribute "remoteUrl" is the configured remote URL, or else the
 * folder's URI). The facets: storage and content (both over {@link HostStorage}), proxy (proxies), maven (maven2).
 */
public class HostRepository
    implements Repository
{
  public static final String MAVEN2 = "maven2";

  private final String name;

  private final Format format;

  private final Type type;

  private final Configuration configuration;

  private final HostStorage storage;

  private final Map<Class<?>, Facet> facets = new HashMap<>();

  private final Legacy legacy;

  /**
   * @param remote    a proxy's remote folder
   * @param remoteUrl a proxy's remote URL (attribute only), or null for the folder's URI
   */
  public HostRepository(final String name,
                        final String format,
                        final boolean proxy,
                        @Nullable final Path remote,
                        @Nullable final String remoteUrl,
                        final HostDatabases databases,
                        final Path blobDirectory,
                        final EventManager eventManager)
  {
    this.name = checkNotNull(name);
    this.configuration = new Configuration(name);
    this.format = new Format(format);
    this.type = proxy ? new ProxyType() : new HostedType();
    checkArgument(!proxy || remote != null, "Proxy repository %s has no remote folder", name);
    this.storage = new HostStorage(this, proxy ? remote : null, databases, blobDirectory, eventManager);

    facets.put(StorageFacet.class, (StorageFacet) () -> () -> new StorageTx(databases.component().get().connect()));
    facets.put(ContentFacet.class, (ContentFacet) () -> storage::path);
    if (proxy) {
      URI uri = remoteUrl != null ? URI.create(remoteUrl) : remote.toUri();
      configuration.attributes("proxy").set("remoteUrl", uri.toString());
      facets.put(ProxyFacet.class, (ProxyFacet) () -> URI.create(
          configuration.attributes("proxy").get("remoteUrl", String.class)));
    }
    if (MAVEN2.equals(format)) {
      MavenPathParser parser = new MavenPathParser();
      facets.put(MavenFacet.class, (MavenFacet) () -> parser);
    }
    this.legacy = new Legacy();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Format getFormat() {
    return format;
  }

  @Override
  public Type getType() {
    return type;
  }

  public boolean isProxy() {
    return type instanceof ProxyType;
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public <T extends Facet> T facet(final Class<T> facetType) {
    Facet facet = facets.get(facetType);
    checkArgument(facet != null, "Repository %s has no facet %s", name, facetType.getSimpleName());
    return facetType.cast(facet);
  }

  /**
   * The assets: find, fetch from the remote, store, import, delete.
   */
  public HostStorage storage() {
    return storage;
  }

  /**
   * This repository as the older API sees it.
   */
  public Legacy asLegacy() {
    return legacy;
  }

  @Override
  public String toString() {
    return "Repository{name=" + name + ", format=" + format + ", type=" + type + "}";
  }

  /**
   * The older view: id is the name, always in service, a maven2 repository has the release policy; it adapts to
   * {@link ProxyRepository} only for a proxy and to {@link MavenRepository} only for maven2.
   */
  public class Legacy
      implements ProxyRepository, MavenRepository
  {
    private final RepositoryKind kind = new RepositoryKind(facets());

    @Override
    public String getId() {
      return name;
    }

    @Override
    public RepositoryKind getRepositoryKind() {
      return kind;
    }

    @Override
    public LocalStatus getLocalStatus() {
      return LocalStatus.IN_SERVICE;
    }

    @Override
    public RepositoryPolicy getRepositoryPolicy() {
      return RepositoryPolicy.RELEASE;
    }

    @Override
    public <T> T adaptToFacet(final Class<T> facet) {
      return kind.isFacetAvailable(facet) && facet.isInstance(this) ? facet.cast(this) : null;
    }

    private Class<?>[] facets() {
      List<Class<?>> facets = new ArrayList<>();
      facets.add(org.sonatype.nexus.proxy.repository.Repository.class);
      if (isProxy()) {
        facets.add(ProxyRepository.class);
      }
      if (MAVEN2.equals(format.getValue())) {
        facets.add(MavenRepository.class);
      }
      return facets.toArray(new Class<?>[0]);
    }

    @Override
    public String toString() {
      return "Repository{id=" + name + "}";
    }
  }
}
