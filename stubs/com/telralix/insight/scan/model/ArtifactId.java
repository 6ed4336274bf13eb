// Stand-in for the scanner library's scan model: the coordinates id of a scanned artifact.
package com.telralix.insight.scan.model;

public class ArtifactId
{
  private final String id;

  private ArtifactId(final String id) {
    this.id = id;
  }

  /**
   * A maven artifact: {@code groupId:artifactId:extension:version}, or
   * {@code groupId:artifactId:extension:classifier:version} with a non-empty classifier.
   */
  public static ArtifactId maven(
      final String groupId,
      final String artifactId,
      final String extension,
      final String classifier,
      final String version)
  {
    boolean withClassifier = classifier != null && !classifier.isEmpty();
    return new ArtifactId(groupId + ":" + artifactId + ":" + extension + ":"
        + (withClassifier ? classifier + ":" : "") + version);
  }

  public String getId() {
    return id;
  }
}
