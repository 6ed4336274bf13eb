// Stand-in for the host's maven2 path parser: group/path/artifactId/baseVersion/artifactId-version[-classifier].ext
package org.sonatype.nexus.repository.maven;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.maven.MavenPath.Coordinates;

public class MavenPathParser
{
  private static final String[] HASH_SUFFIXES = {".sha1", ".md5", ".sha256", ".sha512"};

  private static final String SIGNATURE_SUFFIX = ".asc";

  public MavenPath parsePath(final String path) {
    String file = path.startsWith("/") ? path.substring(1) : path;
    boolean hash = false;
    for (String suffix : HASH_SUFFIXES) {
      if (file.endsWith(suffix)) {
        hash = true;
        file = file.substring(0, file.length() - suffix.length());
        break;
      }
    }
    boolean signature = file.endsWith(SIGNATURE_SUFFIX);
    if (signature) {
      file = file.substring(0, file.length() - SIGNATURE_SUFFIX.length());
    }
    return new MavenPath(parseCoordinates(file), hash, signature);
  }

  @Nullable
  private Coordinates parseCoordinates(final String file) {
    String[] segments = file.split("/");
    int n = segments.length;
    if (n < 4) {
      return null;
    }
    String fileName = segments[n - 1];
    String baseVersion = segments[n - 2];
    String artifactId = segments[n - 3];
    String groupId = String.join(".", Arrays.copyOf(segments, n - 3));
    if (!fileName.startsWith(artifactId + "-")) {
      return null;
    }
    String rest = fileName.substring(artifactId.length() + 1);

    // Timestamped snapshot files give null coordinates here, since the file name must repeat the
    // folder's -SNAPSHOT version; the host's maven2 parser accepts them and keeps the timestamp as
    // the version.
    if (!rest.startsWith(baseVersion)) {
      return null;
    }
    String version = baseVersion;
    rest = rest.substring(version.length());

    String classifier = null;
    String extension;
    if (rest.startsWith("-")) {
      int dot = rest.indexOf('.');
      if (dot < 2) {
        return null;
      }
      classifier = rest.substring(1, dot);
      extension = rest.substring(dot + 1);
    }
    else if (rest.startsWith(".")) {
      extension = rest.substring(1);
    }
    else {
      return null;
    }
    if (extension.isEmpty()) {
      return null;
    }
    return new Coordinates(groupId, artifactId, version, baseVersion, classifier, extension);
  }
}
