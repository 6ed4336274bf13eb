// Stand-in for the host's contributed handler: a handler that a plug-in adds to every repository's chain.
package org.sonatype.nexus.repository.view.handlers;

import org.sonatype.nexus.repository.view.Handler;

public interface ContributedHandler
    extends Handler
{
}
