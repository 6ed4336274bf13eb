// Stand-in for the host's (newer) application directories (the temporary folder).
package org.sonatype.nexus.bootstrap.entrypoint.configuration;

import java.io.File;

public interface ApplicationDirectories
{
  File getTemporaryDirectory();
}
