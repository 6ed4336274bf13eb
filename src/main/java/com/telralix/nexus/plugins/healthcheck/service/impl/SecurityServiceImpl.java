/*
 * Decides whether the current request is anonymous from Shiro's current subject, a request
 * attribute and the configured anonymous username, and turns a true answer into a 403 for callers
 * that guard sensitive data.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.SecurityService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.sonatype.security.configuration.SecurityConfigurationManager;
import org.sonatype.sisu.siesta.common.error.WebApplicationMessageException;

/**
 * A pseudo-service used to determine whether or not the current user is anonymous.
 */
@Named
@Singleton
public class SecurityServiceImpl
    implements SecurityService
{

  private final SecurityConfigurationManager securityConfig;

  @Inject
  public SecurityServiceImpl(final SecurityConfigurationManager securityConfig) {this.securityConfig = securityConfig;}

  @Override
  public boolean isAnonymousUser(final HttpServletRequest request) {
    final Subject subject = SecurityUtils.getSubject();
    String anonUsername = securityConfig.getAnonymousUsername();
    // A null or empty configured name falls back to "anonymous".
    if (StringUtils.isEmpty(anonUsername)) {
      anonUsername = "anonymous";
    }

    // Any one of three tests is enough: no subject, the "nexus.anonymous" attribute equal to
    // Boolean.TRUE, or a principal equal to the anonymous name. Example: with the attribute
    // absent, an empty configured name and principal "anonymous", the result is true.
    return subject == null || Boolean.TRUE.equals(request.getAttribute("nexus.anonymous")) || anonUsername
        .equals(subject.getPrincipal());
  }

  @Override
  public void blockAnonymousUser(final HttpServletRequest request) {
    if (isAnonymousUser(request)) {
      // Throwing ends the request with FORBIDDEN; requests that are not anonymous return normally.
      throw new WebApplicationMessageException(Response.Status.FORBIDDEN,
          "Anonymous users may never access sensitive information");
    }
  }
}
