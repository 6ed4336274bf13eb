// Stand-in for the host's proxy facet of a proxy repository.
package org.sonatype.nexus.repository.proxy;

import java.net.URI;

import org.sonatype.nexus.repository.Facet;

public interface ProxyFacet
    extends Facet
{
  URI getRemoteUrl();
}
