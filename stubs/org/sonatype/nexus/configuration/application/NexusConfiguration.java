// Stand-in for the host's (older) configuration access: where configuration files live.
package org.sonatype.nexus.configuration.application;

import java.io.File;

public interface NexusConfiguration
{
  File getConfigurationDirectory();
}
