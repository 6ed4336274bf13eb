/*
 * A mutable bean that gathers the per-repository statuses into one response, next to two flags
 * that apply to the whole instance.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Health check status of all supported proxy repositories, with the EULA state and whether new
 * repositories get health check.
 */
public class RepositoryHealthCheckStatusListDTO
{
  private boolean eulaAccepted;

  private boolean configuredForNewRepositories;

  /**
   * Starts empty and has no setter, so entries are appended only through addRepository.
   * getRepositories returns this same list, so changes made through it reach this object.
   */
  private List<RepositoryHealthCheckStatusDTO> repositories = new ArrayList<>();

  public boolean isEulaAccepted() {
    return eulaAccepted;
  }

  public void setEulaAccepted(boolean eulaAccepted) {
    this.eulaAccepted = eulaAccepted;
  }

  public boolean isConfiguredForNewRepositories() {
    return configuredForNewRepositories;
  }

  public void setConfiguredForNewRepositories(boolean configuredForNewRepositories) {
    this.configuredForNewRepositories = configuredForNewRepositories;
  }

  public List<RepositoryHealthCheckStatusDTO> getRepositories() {
    return repositories;
  }

  public void addRepository(RepositoryHealthCheckStatusDTO repository) {
    repositories.add(repository);
  }
}
