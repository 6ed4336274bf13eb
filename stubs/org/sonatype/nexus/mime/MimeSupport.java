// Stand-in for the host's MIME support: guesses a content type from a file name.
package org.sonatype.nexus.mime;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class MimeSupport
{
  private static final String DEFAULT = "application/octet-stream";

  /**
   * Guesses by the file name's extension, then by the platform's file type detection, else
   * {@code application/octet-stream}.
   */
  public String guessMimeTypeFromPath(final String path) {
    String type = URLConnection.guessContentTypeFromName(path);
    if (type == null) {
      try {
        type = Files.probeContentType(Paths.get(path));
      }
      catch (IOException | RuntimeException e) {
        type = null;
      }
    }
    return type != null ? type : DEFAULT;
  }
}
