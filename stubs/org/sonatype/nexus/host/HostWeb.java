// Stand-in for the host's web server: Jetty with the view servlet, the plug-ins' JAX-RS resources and Shiro security.
package org.sonatype.nexus.host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Jetty on 127.0.0.1 with {@code /repository/*} (the view servlet), {@code /service/siesta/*} (the plug-ins'
 * resources through Jersey) and {@code POST /service/rest/tasks/run?type=&repository=}. Every request runs as the
 * Shiro subject of its basic-auth user, or as the anonymous user when it brings no credentials.
 */
public class HostWeb
    extends ComponentSupport
{
  public static final String ANONYMOUS = "anonymous";

  private static final String REALM = "Basic realm=\"host\"";

  private final HostConfig config;

  private final Servlet viewServlet;

  private final List<?> resources;

  private final HostScheduler scheduler;

  private final SecurityManager securityManager;

  private Server server;

  public HostWeb(final HostConfig config,
                 final Servlet viewServlet,
                 final List<?> resources,
                 final HostScheduler scheduler)
  {
    this.config = checkNotNull(config);
    this.viewServlet = checkNotNull(viewServlet);
    this.resources = checkNotNull(resources);
    this.scheduler = checkNotNull(scheduler);
    DefaultSecurityManager securityManager = new DefaultSecurityManager(new UsersRealm(config));
    // every request logs in anew: no sessions
    DefaultSessionStorageEvaluator sessionStorage = new DefaultSessionStorageEvaluator();
    sessionStorage.setSessionStorageEnabled(false);
    ((DefaultSubjectDAO) securityManager.getSubjectDAO()).setSessionStorageEvaluator(sessionStorage);
    this.securityManager = securityManager;
  }

  public void start() throws Exception {
    SecurityUtils.setSecurityManager(securityManager);

    ResourceConfig jaxrs = new ResourceConfig();
    resources.forEach(jaxrs::register);
    jaxrs.register(JacksonFeature.class);
    jaxrs.register(new PermissionsFeature());

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    context.setContextPath("/");
    context.addFilter(new FilterHolder(new SecurityFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder("view", viewServlet), "/repository/*");
    context.addServlet(new ServletHolder("siesta", new ServletContainer(jaxrs)), "/service/siesta/*");
    // Here a task is run at once by its type, with an optional repository name as its only
    // setting; Nexus's REST API instead runs an existing scheduled task by its id.
    context.addServlet(new ServletHolder("tasks", new TaskRunServlet()), "/service/rest/tasks/run");

    server = new Server(new InetSocketAddress("127.0.0.1", config.getPort()));
    server.setHandler(context);
    server.start();
    log.info("Listening on http://127.0.0.1:{}/ (repository/*, service/siesta/*, service/rest/tasks/run)",
        config.getPort());
  }

  public void stop() throws Exception {
    if (server != null) {
      server.stop();
      server = null;
    }
  }

  /**
   * The configured users: their passwords and permissions (wildcard permissions, "*" is all).
   */
  private static class UsersRealm
      extends AuthorizingRealm
  {
    private final HostConfig config;

    UsersRealm(final HostConfig config) {
      this.config = config;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) {
      String user = (String) token.getPrincipal();
      if (user == null || !config.getUsers().contains(user)) {
        return null;
      }
      return new SimpleAuthenticationInfo(user, config.getUserPassword(user), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {
      SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
      info.setStringPermissions(new HashSet<>(config.getUserPermissions((String) principals.getPrimaryPrincipal())));
      return info;
    }
  }

  /**
   * Logs the request's basic-auth user in (401 when that fails), or the anonymous user when there are no
   * credentials, and runs the rest of the request as that subject.
   */
  private class SecurityFilter
      implements Filter
  {
    @Override
    public void init(final FilterConfig filterConfig) {
      // nothing to set up
    }

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
        throws IOException, ServletException
    {
      HttpServletRequest request = (HttpServletRequest) req;
      HttpServletResponse response = (HttpServletResponse) res;
      Subject subject = new Subject.Builder(securityManager).sessionCreationEnabled(false).buildSubject();
      String header = request.getHeader(HttpHeaders.AUTHORIZATION);
      try {
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
          String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
          int colon = decoded.indexOf(':');
          String user = colon < 0 ? decoded : decoded.substring(0, colon);
          String password = colon < 0 ? "" : decoded.substring(colon + 1);
          subject.login(new UsernamePasswordToken(user, password));
        }
        else if (config.getUsers().contains(ANONYMOUS)) {
          subject.login(new UsernamePasswordToken(ANONYMOUS, config.getUserPassword(ANONYMOUS)));
          request.setAttribute("nexus.anonymous", Boolean.TRUE);
        }
      }
      catch (AuthenticationException | IllegalArgumentException e) {
        log.debug("Authentication failed: {}", e.toString());
        response.setHeader(HttpHeaders.WWW_AUTHENTICATE, REALM);
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return;
      }
      try {
        subject.execute((Callable<Void>) () -> {
          chain.doFilter(request, response);
          return null;
        });
      }
      catch (Exception e) {
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        if (cause instanceof IOException) {
          throw (IOException) cause;
        }
        if (cause instanceof ServletException) {
          throw (ServletException) cause;
        }
        throw new ServletException(cause);
      }
      finally {
        subject.logout();
      }
    }

    @Override
    public void destroy() {
      // nothing to release
    }
  }

  /**
   * Checks the {@link RequiresPermissions} of the resource method: 401 when a request without credentials lacks them,
   * 403 otherwise.
   */
  private static class PermissionsFeature
      implements DynamicFeature
  {
    @Override
    public void configure(final ResourceInfo resourceInfo, final FeatureContext context) {
      RequiresPermissions required = resourceInfo.getResourceMethod().getAnnotation(RequiresPermissions.class);
      if (required != null) {
        context.register(new PermissionsFilter(required));
      }
    }
  }

  private static class PermissionsFilter
      implements ContainerRequestFilter
  {
    private final RequiresPermissions required;

    PermissionsFilter(final RequiresPermissions required) {
      this.required = required;
    }

    @Override
    public void filter(final ContainerRequestContext request) {
      if (!SecurityUtils.getSubject().isPermittedAll(required.value())) {
        boolean noCredentials = request.getHeaderString(HttpHeaders.AUTHORIZATION) == null;
        Response.ResponseBuilder response = Response
            .status(noCredentials ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN)
            .type(MediaType.TEXT_PLAIN).entity("Missing permission: " + String.join(", ", required.value()));
        if (noCredentials) {
          response.header(HttpHeaders.WWW_AUTHENTICATE, REALM);
        }
        request.abortWith(response.build());
      }
    }
  }

  /**
   * {@code POST /service/rest/tasks/run?type=<task type>&repository=<name>}: runs the task now (admin only).
   */
  private class TaskRunServlet
      extends HttpServlet
  {
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
      Subject subject = SecurityUtils.getSubject();
      if (!subject.isPermitted("nexus:tasks:run")) {
        if (request.getHeader(HttpHeaders.AUTHORIZATION) == null) {
          response.setHeader(HttpHeaders.WWW_AUTHENTICATE, REALM);
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        else {
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
        return;
      }
      String type = request.getParameter("type");
      String repository = request.getParameter("repository");
      if (type == null || type.isEmpty()) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: type");
        return;
      }
      Map<String, String> settings = repository == null ? Map.of() : Map.of("repositoryName", repository);
      try {
        scheduler.runNow(type, settings);
      }
      catch (Exception e) {
        log.warn("Task {} failed", type, e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Task " + type + " failed: " + e);
        return;
      }
      response.setContentType("text/plain");
      response.getWriter().println("Ran task " + type + (repository == null ? "" : " on " + repository));
    }
  }
}
