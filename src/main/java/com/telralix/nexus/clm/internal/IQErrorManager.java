package com.telralix.nexus.clm.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Keeps the latest IQ Server error per repository, until a later call to IQ Server for that
 * repository clears it.
 */
@Named
@Singleton
public class IQErrorManager
    extends ComponentSupport
{
  private final Map<String, String> errorMessages = new ConcurrentHashMap<>();

  /**
   * Clears the error recorded for the repository.
   */
  public void reset(final String repositoryName) {
    errorMessages.remove(repositoryName);
  }

  /**
   * Records the error as the repository's latest; the message falls back to the exception's class
   * name when it has none.
   */
  public void addErrorMessage(final String repositoryName, final Exception e) {
    String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    log.debug("IQ Server error for repository {}: {}", repositoryName, message);
    errorMessages.put(repositoryName, message);
  }
}
