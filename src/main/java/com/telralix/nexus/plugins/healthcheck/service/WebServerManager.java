package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Keeps the report servers ({@link WebServerService}) of the repositories with health check, one
 * per repository id.
 */
public interface WebServerManager
{
  /**
   * Returns the report server of the repository, creating it if there is none yet.
   */
  WebServerService addWebServer(String repositoryId);

  /**
   * Returns the report server of the repository, or null if there is none.
   */
  WebServerService getWebServer(String repositoryId);

  /**
   * Forgets the report server of the repository, if any.
   */
  void removeWebServer(String repositoryId);
}
