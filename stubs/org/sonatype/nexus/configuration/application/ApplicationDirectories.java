// Stand-in for the host's (older) application directories (the work folder).
package org.sonatype.nexus.configuration.application;

import java.io.File;

public interface ApplicationDirectories
{
  /**
   * Returns the named folder under the work folder, created when missing.
   */
  File getWorkDirectory(String path);
}
