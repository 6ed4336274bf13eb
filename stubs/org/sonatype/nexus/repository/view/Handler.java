// Stand-in for the host's view handler: one step of a repository's request chain.
package org.sonatype.nexus.repository.view;

public interface Handler
{
  Response handle(Context context) throws Exception;
}
