// Stand-in for the host's (older) event: the global remote proxy settings changed.
package org.sonatype.nexus.configuration.application.events;

import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.events.Event;

public class GlobalRemoteProxySettingsChangedEvent
    implements Event<ApplicationConfiguration>
{
  public GlobalRemoteProxySettingsChangedEvent(final ApplicationConfiguration sender) {
  }
}
