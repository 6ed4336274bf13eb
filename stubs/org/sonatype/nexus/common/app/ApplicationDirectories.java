// Stand-in for the host's application directories (the work folder).
package org.sonatype.nexus.common.app;

import java.io.File;

public interface ApplicationDirectories
{
  /**
   * Returns the named folder under the work folder, created first when {@code create} is true.
   */
  File getWorkDirectory(String path, boolean create);
}
