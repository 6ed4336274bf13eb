// Stand-in for the host's directory helper.
package org.sonatype.nexus.util.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DirSupport
{
  private DirSupport() {
  }

  /**
   * Creates the directory and any missing parents; an existing directory is left as it is.
   */
  public static void mkdir(final Path dir) throws IOException {
    Files.createDirectories(dir);
  }
}
