// Stand-in for the host's repository facet: one aspect of a repository (storage, proxy, content...).
package org.sonatype.nexus.repository;

public interface Facet
{
}
