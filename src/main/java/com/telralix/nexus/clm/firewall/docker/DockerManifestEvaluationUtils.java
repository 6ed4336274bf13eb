package com.telralix.nexus.clm.firewall.docker;

import java.util.regex.Pattern;

import org.sonatype.nexus.repository.content.Asset;

/**
 * Helpers for docker manifest evaluation.
 */
public class DockerManifestEvaluationUtils
{
  /**
   * Docker registry API path of a manifest: v2/{image name}/manifests/{tag or digest}.
   */
  private static final Pattern MANIFEST_PATH = Pattern.compile("^/?v2/.+/manifests/[^/]+$");

  private DockerManifestEvaluationUtils() {
  }

  /**
   * True when the asset is a docker image manifest, judged by its path.
   */
  public static boolean isDockerManifest(final Asset asset) {
    return MANIFEST_PATH.matcher(asset.path()).matches();
  }
}
