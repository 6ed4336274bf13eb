package com.telralix.nexus.plugins.healthcheck.service;

import javax.servlet.http.HttpServletRequest;

/**
 * Service to expose security utility methods for health check.
 */
public interface SecurityService
{
  /**
   * Returns true if the given request is made by the anonymous user.
   */
  boolean isAnonymousUser(HttpServletRequest request);

  /**
   * Blocks the current user, typically because they are not authorized to perform the
   * current action. Throws an appropriate exception immediately.
   * 
   * @throws AuthenticationException if invoked in the context of an anonymous user.
   * @throws AuthorizationException otherwise
   */
  void blockAnonymousUser(HttpServletRequest request);
}
