// Stand-in for the host's (older) view of a proxy repository.
package org.sonatype.nexus.proxy.repository;

public interface ProxyRepository
    extends Repository
{
}
