package com.telralix.nexus.clm.firewall.docker;

/**
 * Thrown when a docker manifest cannot be evaluated because of the local setup (work directory,
 * base URL, remote registry URL) rather than a failure of IQ Server.
 */
public class DockerEvaluationIllegalStateException
    extends IllegalStateException
{
  public DockerEvaluationIllegalStateException(final String message) {
    super(message);
  }
}
