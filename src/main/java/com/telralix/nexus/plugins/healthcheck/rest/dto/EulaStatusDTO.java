package com.telralix.nexus.plugins.healthcheck.rest.dto;

/**
 * Whether the End User License Agreement has been accepted.
 */
public class EulaStatusDTO
{
  private boolean accepted;

  public boolean isAccepted() {
    return accepted;
  }

  public EulaStatusDTO withAccepted(boolean accepted) {
    this.accepted = accepted;
    return this;
  }
}
