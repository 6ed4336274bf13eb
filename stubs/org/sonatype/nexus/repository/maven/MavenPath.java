// Stand-in for the host's parsed maven2 repository path.
package org.sonatype.nexus.repository.maven;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class MavenPath
{
  @Nullable
  private final Coordinates coordinates;

  private final boolean hash;

  private final boolean signature;

  public MavenPath(@Nullable final Coordinates coordinates, final boolean hash, final boolean signature) {
    this.coordinates = coordinates;
    this.hash = hash;
    this.signature = signature;
  }

  /**
   * The artifact coordinates, or null for paths that name no artifact (metadata, folders...).
   */
  @Nullable
  public Coordinates getCoordinates() {
    return coordinates;
  }

  /**
   * Whether the path is a checksum file (.sha1, .md5, .sha256, .sha512).
   */
  public boolean isHash() {
    return hash;
  }

  /**
   * Whether the path is a signature file (.asc), or a checksum of one.
   */
  public boolean isSignature() {
    return signature;
  }

  public static class Coordinates
  {
    private final String groupId;

    private final String artifactId;

    private final String version;

    private final String baseVersion;

    @Nullable
    private final String classifier;

    private final String extension;

    public Coordinates(final String groupId, final String artifactId, final String version,
                       final String baseVersion, @Nullable final String classifier, final String extension)
    {
      this.groupId = checkNotNull(groupId);
      this.artifactId = checkNotNull(artifactId);
      this.version = checkNotNull(version);
      this.baseVersion = checkNotNull(baseVersion);
      this.classifier = classifier;
      this.extension = checkNotNull(extension);
    }

    public String getGroupId() {
      return groupId;
    }

    public String getArtifactId() {
      return artifactId;
    }

    /**
     * The version in the file name: for a snapshot, its timestamped version or "-SNAPSHOT".
     */
    public String getVersion() {
      return version;
    }

    @Nullable
    public String getClassifier() {
      return classifier;
    }

    public String getExtension() {
      return extension;
    }

    public boolean isSnapshot() {
      return baseVersion.endsWith("SNAPSHOT");
    }
  }
}
