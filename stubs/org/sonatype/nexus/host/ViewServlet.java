// Stand-in for the host's repository view servlet: GET/HEAD /repository/<name>/<path> through the handler chain.
package org.sonatype.nexus.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The chain of a request: the contributed handlers, then the storage handler, which answers 200 with the asset's
 * content (a {@link Content} whose attributes hold the asset under both asset class names) or 404. Other methods
 * are answered 405.
 */
public class ViewServlet
    extends HttpServlet
{
  private static final Logger log = LoggerFactory.getLogger(ViewServlet.class);

  private final HostRepositoryManager repositories;

  private final List<ContributedHandler> handlers;

  public ViewServlet(final HostRepositoryManager repositories, final List<? extends ContributedHandler> handlers) {
    this.repositories = checkNotNull(repositories);
    this.handlers = new ArrayList<>(handlers);
  }

  @Override
  protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    String method = request.getMethod();
    // This stub answers 405 to every method but GET and HEAD, whereas Nexus's view servlet also
    // passes PUT, POST, DELETE and other methods on to the repository's handlers, for example for
    // uploads to hosted repositories.
    if (!"GET".equals(method) && !"HEAD".equals(method)) {
      response.setHeader("Allow", "GET, HEAD");
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }
    // path info: /<repository>/<path>
    String pathInfo = request.getPathInfo() == null ? "" : request.getPathInfo();
    String rest = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
    int slash = rest.indexOf('/');
    String name = slash < 0 ? rest : rest.substring(0, slash);
    String path = slash < 0 ? "/" : rest.substring(slash);
    HostRepository repository = repositories.get(name);
    if (repository == null) {
      write(HttpResponses.notFound("Repository not found: " + name), method, response);
      return;
    }

    List<Handler> chain = new ArrayList<>(handlers);
    chain.add(context -> storage(repository, path));
    Response answer;
    try {
      answer = new Context(repository, new Request(method), chain).proceed();
    }
    catch (Exception e) {
      log.warn("Failed {} {}:{}", method, name, path, e);
      answer = new Response.Builder()
          .status(Status.failure(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString())).build();
    }
    log.debug("{} {}:{} -> {}", method, name, path, answer.getStatus().getCode());
    write(answer, method, response);
  }

  /**
   * The storage handler: the asset (for a proxy fetched from its remote on the first request), or 404.
   */
  private Response storage(final HostRepository repository, final String path) throws IOException {
    HostStorage storage = repository.storage();
    HostContentAsset asset = path.endsWith("/") ? null : storage.fetch(path);
    if (asset == null) {
      return HttpResponses.notFound(path);
    }
    Content content = new Content(new Payload()
    {
      @Override
      public InputStream openInputStream() throws IOException {
        return storage.openContent(asset);
      }

      @Override
      @Nullable
      public String getContentType() {
        return asset.contentType();
      }
    });
    content.getAttributes().set(org.sonatype.nexus.repository.content.Asset.class.getName(), asset);
    content.getAttributes().set(org.sonatype.nexus.repository.storage.Asset.class.getName(),
        storage.storageAsset(asset));
    return new Response.Builder()
        .status(new Status(true, HttpServletResponse.SC_OK, null))
        .header("Content-Length", Long.toString(Files.size(storage.blobFile(asset))))
        .payload(content)
        .build();
  }

  private static void write(final Response answer,
                            final String method,
                            final HttpServletResponse response) throws IOException
  {
    Status status = answer.getStatus();
    response.setStatus(status.getCode());
    for (Map.Entry<String, String> header : answer.getHeaders().entries().entrySet()) {
      response.setHeader(header.getKey(), header.getValue());
    }
    Payload payload = answer.getPayload();
    if (payload == null) {
      if (!status.isSuccessful() && status.getMessage() != null) {
        byte[] body = (status.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
        response.setContentType("text/plain; charset=UTF-8");
        response.setContentLength(body.length);
        if (!"HEAD".equals(method)) {
          response.getOutputStream().write(body);
        }
      }
      return;
    }
    if (payload.getContentType() != null) {
      response.setContentType(payload.getContentType());
    }
    if ("HEAD".equals(method)) {
      return;
    }
    try (InputStream in = payload.openInputStream()) {
      OutputStream out = response.getOutputStream();
      in.transferTo(out);
    }
  }
}
