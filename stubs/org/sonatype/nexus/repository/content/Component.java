// Stand-in for the host's content component (content storage API).
package org.sonatype.nexus.repository.content;

public interface Component
{
  String name();

  String version();
}
