// Stand-in for the host's (older) remote storage context: the settings for talking to a remote.
package org.sonatype.nexus.proxy.storage.remote;

import org.sonatype.nexus.proxy.repository.RemoteConnectionSettings;

public interface RemoteStorageContext
{
  RemoteConnectionSettings getRemoteConnectionSettings();
}
