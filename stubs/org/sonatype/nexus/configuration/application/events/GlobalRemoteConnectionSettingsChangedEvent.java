// Stand-in for the host's (older) event: the global remote connection settings changed.
package org.sonatype.nexus.configuration.application.events;

import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.events.Event;

public class GlobalRemoteConnectionSettingsChangedEvent
    implements Event<ApplicationConfiguration>
{
  public GlobalRemoteConnectionSettingsChangedEvent(final ApplicationConfiguration sender) {
  }
}
