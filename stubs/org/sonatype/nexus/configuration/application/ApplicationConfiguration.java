// Stand-in for the host's (older) application configuration: the global remote connection settings.
package org.sonatype.nexus.configuration.application;

import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;

public interface ApplicationConfiguration
{
  RemoteStorageContext getGlobalRemoteStorageContext();
}
