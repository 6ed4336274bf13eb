// Stand-in for the host's folders: the work folder, its temporary folder and its configuration folder.
package org.sonatype.nexus.host;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.sonatype.nexus.configuration.application.NexusConfiguration;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Every generation of the application directories over one work folder: {@code <work>/<name>} for work
 * folders, {@code <work>/tmp} for temporary files and {@code <work>/etc} for configuration files.
 */
public class HostDirectories
    implements org.sonatype.nexus.common.app.ApplicationDirectories,
    org.sonatype.nexus.configuration.application.ApplicationDirectories,
    org.sonatype.nexus.bootstrap.entrypoint.configuration.ApplicationDirectories,
    NexusConfiguration
{
  private final File workDirectory;

  public HostDirectories(final File workDirectory) {
    this.workDirectory = mkdirs(checkNotNull(workDirectory).getAbsoluteFile());
  }

  @Override
  public File getWorkDirectory(final String path, final boolean create) {
    File directory = new File(workDirectory, path);
    return create ? mkdirs(directory) : directory;
  }

  @Override
  public File getWorkDirectory(final String path) {
    return getWorkDirectory(path, true);
  }

  @Override
  public File getTemporaryDirectory() {
    return getWorkDirectory("tmp", true);
  }

  @Override
  public File getConfigurationDirectory() {
    return getWorkDirectory("etc", true);
  }

  private static File mkdirs(final File directory) {
    try {
      Files.createDirectories(directory.toPath());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return directory;
  }
}
