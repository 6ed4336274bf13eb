// Stand-in for the host's maven facet of a maven2 repository.
package org.sonatype.nexus.orient.maven;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.maven.MavenPathParser;

public interface MavenFacet
    extends Facet
{
  MavenPathParser getMavenPathParser();
}
