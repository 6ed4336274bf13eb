// Stand-in for the host's (older) remote storage context that falls back to a parent context.
package org.sonatype.nexus.proxy.storage.remote;

import org.sonatype.nexus.proxy.repository.RemoteConnectionSettings;

public class DefaultRemoteStorageContext
    implements RemoteStorageContext
{
  private final RemoteStorageContext parent;

  private RemoteConnectionSettings remoteConnectionSettings;

  public DefaultRemoteStorageContext(final RemoteStorageContext parent) {
    this.parent = parent;
  }

  /**
   * This context's own settings, or the parent's when none were set.
   */
  @Override
  public RemoteConnectionSettings getRemoteConnectionSettings() {
    if (remoteConnectionSettings == null && parent != null) {
      return parent.getRemoteConnectionSettings();
    }
    return remoteConnectionSettings;
  }

  public void setRemoteConnectionSettings(final RemoteConnectionSettings remoteConnectionSettings) {
    this.remoteConnectionSettings = remoteConnectionSettings;
  }
}
