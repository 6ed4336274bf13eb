package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.sonatype.sisu.siesta.common.error.WebApplicationMessageException;

/**
 * An abstract base resource responding to GET requests returning content from a local filesystem path.
 */
public abstract class AbstractHealthCheckWebContentResource
{
    /**
     * Paths starting with "current/" are redirected to a timestamped URL instead of being served.
     */
    public static final String CURRENT_REPORT = "current";

    private final WebServerManager webServerManager;

    /**
     * Constructor.
     *
     * @param webServerManager the web server manager
     */
    public AbstractHealthCheckWebContentResource(final WebServerManager webServerManager)
    {
        this.webServerManager = webServerManager;
    }

    /**
     * Serve up the requested file, or return a 404 response.
     *
     * @param repositoryId the id of the repository whose health check report is being asked for
     * @param path         path the path of the file being requested, relative to the base file location
     * @return a response, or {@code null} if a redirect was sent
     */
    protected Response doGet(final String uri, final String repositoryId, String path,
            final HttpServletRequest request, final HttpServletResponse response)
    {

        // The return value is ignored. This hook runs before every request, redirects included.
        preGet(request);

        try {
            // Runs before the null check because getRedirectPath returns null for a null path.
            String redirectPath = getRedirectPath(uri, path, repositoryId);
            if (redirectPath != null) {
                response.sendRedirect(redirectPath);
                // Null tells the caller that the redirect already holds the response.
                return null;
            }

            // FIXME: Make filename cleanup a separate filter
            // NOTE: remove any garbage from path, where garbage := xxxxx/origin/current.html
            // first char is always slash
            if (path == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            // Drops everything up to and including the first slash, so "abc/index.html" becomes
            // "index.html". With no slash, indexOf gives -1 and the whole path is kept.
            path = path.substring(path.indexOf("/") + 1);
            // Rejects paths that leave the base directory. For example, "a/../../x" normalises to
            // "../x" and gets a 404.
            if (!staysWithinBase(path)) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            // get file from wherever is configured
            WebServerService webServer = this.webServerManager.getWebServer(repositoryId);
            if (webServer==null)
            {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            // The subclass base directory and the cleaned path are joined with '/'.
            WebServerService.ContentItem content = webServer.getContentItem(getBaseDirectory() + '/' + path);
            if (content==null || !content.exists())
            {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            // return good response
            return Response.ok(new FileInputStream(content.getFile()), content.getMediaType())
                    .expires(new Date(System.currentTimeMillis() + 29030400L * 1000))
                    .lastModified(new Date(content.getFile().lastModified()))
                    .build();
        } catch (IOException e) {
            // Failures from sending the redirect or opening the file become a 500 with a generic
            // message.
            throw new WebApplicationMessageException(Response.Status.INTERNAL_SERVER_ERROR,
                    "Unable to process requested content.");
        }
    }

    /**
     * A path that cannot be parsed counts as outside the base.
     */
    private static boolean staysWithinBase(final String path) {
        try {
            java.nio.file.Path normalized = Paths.get(path).normalize();
            // Path.startsWith compares whole name elements, so "..foo" is allowed and only a
            // leading ".." element is rejected.
            return !normalized.isAbsolute() && !normalized.startsWith("..");
        }
        catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * By default, this method does nothing making extension optional.
     *
     * However, subclasses may override this method to perform before-GET operations.
     * The returned value is not consulted by {@link #doGet}.
     *
     * @param request the request that is being invoked
     * @return always true by default
     */
    protected boolean preGet(HttpServletRequest request)
    {
        return true;
    }

    /**
     *
     * Return a "current" redirect path
     *
     * Return the path (a redirect path) we should be going to for a request of a "current" report.
     * If no redirect required, then return null and continue to get path.
     */
    private String getRedirectPath(String uri, String path, String repositoryId) {
        // Only paths with the "current/" prefix redirect. A bare "current" does not.
        if (path == null || !path.startsWith(CURRENT_REPORT + '/')) {
            // no redirect for non-current reports
            return null;
        }

        // Used when there is no web server or the bundle has no timestamp property.
        String timestamp = "unknown";
        WebServerService webService = this.webServerManager.getWebServer(repositoryId);
        if (webService!=null)
        {
            Properties reportProps = webService.getBundleProperties();
            timestamp = reportProps.getProperty("timestamp", timestamp);
        }

        return new RestUrlBuilder().buildUrl(uri, repositoryId, path, timestamp);

    }

    /**
     * Returns the base directory used for content, which is subtracted from the request.
     * @return the base directory for content, never {@code null}
     */
    protected abstract String getBaseDirectory();
}
